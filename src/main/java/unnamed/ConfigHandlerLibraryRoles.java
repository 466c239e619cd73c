package unnamed;

import android.os.Handler;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzkh;

/**
 * Out of the build (pom.xml exclude): the library roles taken out of ConfigHandler (text
 * direction, value list, JSON string writer, resource recycler, Play Billing logging) that no job
 * reaches. The class comment of ConfigHandler named their target types: StringBuilder,
 * DirectionAlgorithm, BillingConnection, JsonCharBuffer, Handler and ApiRequest.
 */
public class ConfigHandlerLibraryRoles implements ValueVisitor {

    public Object target;
    public boolean first;

    public ConfigHandler(DirectionAlgorithm algorithm, boolean defaultValue) {
        this.target = algorithm;
        this.first = defaultValue;
    }

    public ConfigHandler(boolean flag, String text) {
        this.first = flag;
        this.target = text;
    }

    /**
     * Builds a comma-separated list: the first value goes in bare, and each later one is prefixed
     * with ", ". For example, 3, 5, 8 gives "3, 5, 8".
     */
    @Override
    public void appendInt(ValueSource from, int value) {
        StringBuilder sb = (StringBuilder)this.target;
        if (this.first) {
            this.first = false;
        } else {
            sb.append(", ");
        }
        sb.append(value);
    }

    public boolean isFirst() {
        return first;
    }

    /**
     * Requires 0 <= count <= text.length(); otherwise it reports the bad argument and returns
     * false. Only the first count characters are scanned. The first strongly directional one
     * decides; if none does, the result is first.
     */
    public boolean isTextRightToLeft(CharSequence text, int count) {
        if (text != null && count >= 0 && text.length() - count >= 0) {
            // With no algorithm attached, nothing is scanned and the fallback is returned
            // directly.
            if ((DirectionAlgorithm) this.target == null) {
                return isFirst();
            }
            // 0 = right-to-left, 1 = left-to-right, 2 = not decided yet
            int state = 2;
            for (int index = 0; index < count && state == 2; index++) {
                byte directionality = Character.getDirectionality(text.charAt(index));
                ConfigHandler heuristic = TextDirections.defaultHeuristic;
                // Directionality 0 is left-to-right. It, and the embedding and override codes 14
                // and 15 that break out of the switch, all end at state 1.
                if (directionality != 0) {
                    // Codes 1 and 2 are the right-to-left and Arabic right-to-left classes.
                    if (directionality == 1 || directionality == 2) {
                        state = 0;
                        continue;
                    }
                    switch (directionality) {
                        case 14:
                        case 15:
                            break;
                        // Codes 16 and 17 are the right-to-left embedding and override.
                        case 16:
                        case 17:
                            state = 0;
                            continue;
                        // Weak and neutral characters keep the state undecided, so the scan goes
                        // on to the next character.
                        default:
                            state = 2;
                            continue;
                    }
                }
                state = 1;
            }
            // State 2 here means no strong character appeared within count.
            if (state != 0) {
                if (state != 1) {
                    return isFirst();
                }
                return false;
            }
            return true;
        }
        CrashReportsLogger.reportInvalidArgument();
        return false;
    }

    public void resetFirst() {
        this.first = false;
    }

    /**
     * first picks the value of record's third argument; the result code and the action string are
     * passed through unchanged.
     */
    public void logEvent(BillingResultKey billingResultKey, String intendedBillingAction) {
        String label = billingResultKey.label;
        BillingConnection billingConnection = (BillingConnection)this.target;
        boolean flag = this.first;
        BillingClientPlayStore billingClientPlayStore = billingConnection.store;
        int code = billingResultKey.code;
        if (flag) {
            billingClientPlayStore.record(code, intendedBillingAction, true);
        } else {
            billingClientPlayStore.record(code, intendedBillingAction, false);
        }
    }

    /**
     * Capacity is made for one more char before writing at length, then length moves past it.
     */
    public void appendChar(char c) {
        JsonCharBuffer buffer;
        buffer = (JsonCharBuffer)this.target;
        buffer.ensureCapacity(buffer.length, 1);
        ((char[])buffer.chars)[buffer.length++] = c;
    }

    /**
     * Writes s between double quotes. The whole string is copied first and then scanned. At the
     * first char that needs escaping, the rest is rewritten from that point. Marker 0 copies the
     * char, marker 1 uses its escapeSequences entry, and any other marker writes a backslash and
     * the marker as a char. Chars beyond the table are copied unchanged. For example, "ab" grows
     * length by 4.
     */
    public void appendJsonString(String s) {
        s.getClass();
        int length = s.length();
        JsonCharBuffer buffer = (JsonCharBuffer) this.target;
        // Two extra slots for the quotes; this only covers the path with no escapes.
        buffer.ensureCapacity(buffer.length, length + 2);
        char[] chars = (char[])buffer.chars;
        int quotePos = buffer.length;
        int start = quotePos + 1;
        chars[quotePos] = '\"';
        int sourceLength = s.length();
        s.getChars(0, sourceLength, chars, start);
        int end = sourceLength + start;
        for (int pos = start; pos < end; pos++) {
            char current = chars[pos];
            byte[] markers = JsonEscapes.escapeMarkers;
            if (current < markers.length && markers[current] != 0) {
                // An escape is needed: rewrite the rest of the string from this point
                int remainingLength = s.length();
                // Restarts at the same char as chars[pos]. Earlier chars were already copied
                // verbatim by getChars and stay as they are.
                for (int index = pos - start; index < remainingLength; index++) {
                    // Two slots fit a plain copy or a two-char escape; longer sequences reserve
                    // their own length below.
                    buffer.ensureCapacity(pos, 2);
                    char ch = s.charAt(index);
                    byte[] escapeMarkers = JsonEscapes.escapeMarkers;
                    if (ch < escapeMarkers.length) {
                        byte marker = escapeMarkers[ch];
                        if (marker != 0) {
                            if (marker == 1) {
                                String escape = JsonEscapes.escapeSequences[ch];
                                escape.getClass();
                                buffer.ensureCapacity(pos, escape.length());
                                char[] out = (char[])buffer.chars;
                                escape.getChars(0, escape.length(), out, pos);
                                pos += escape.length();
                                buffer.length = pos;
                            }
                            else {
                                char[] out = (char[])buffer.chars;
                                out[pos] = '\\';
                                out[pos + 1] = (char)marker;
                                pos += 2;
                                buffer.length = pos;
                            }
                        }
                        else {
                            char[] out = (char[])buffer.chars;
                            out[pos] = ch;
                            pos++;
                        }
                    }
                    else {
                        char[] out = (char[])buffer.chars;
                        out[pos] = ch;
                        pos++;
                    }
                }
                // Room for the closing quote after the rewritten text.
                buffer.ensureCapacity(pos, 1);
                ((char[])buffer.chars)[pos] = '\"';
                buffer.length = pos + 1;
                return;
            }
        }
        // No escapes were needed, so the closing quote goes straight after the copied text.
        chars[end] = '\"';
        buffer.length = end + 1;
    }

    /**
     * When retry or first is set, the resource goes to the Handler as message 1 instead of being
     * recycled here. first stays true during recycle, so a nested call from recycle on this thread
     * posts instead of recycling recursively.
     */
    public synchronized void runSafely(ResourceWrapper resultWrapper, boolean retry) {
        if (retry || this.first) {
            ((Handler)this.target).obtainMessage(1, resultWrapper).sendToTarget();
        }
        else {
            this.first = true;
            resultWrapper.recycle();
            this.first = false;
        }
    }

    /**
     * first set here means initialization failed, and nothing is sent. Any Throwable from send is
     * caught and logged, so logging never fails the caller.
     */
    public void logBillingEvent(zzkh billingResult) {
        if (this.first) {
            zzc.zzo("BillingLogger", "Skipping logging since initialization failed.");
            return;
        }
        try {
            BillingLogEvent event = new BillingLogEvent(billingResult, EventPriority.DEFAULT);
            LogCompletionCallback callback = new LogCompletionCallback(3);
            ((ApiRequest)this.target).send(event, callback);
        } catch (Throwable th) {
            zzc.zzo("BillingLogger", "logging failed.");
        }
    }
}
