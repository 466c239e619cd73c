package unnamed;

/**
 * The answer of /api/faq.json and /api/privacy.json.
 */
public class ContentData {
}
