package org.melrera.linkvpn.logic.imc;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One remediation instruction sent by the IMV, parsed from charon's XML:
 * &lt;remediationinstructions&gt;&lt;instruction&gt;&lt;title/&gt;&lt;description/&gt;
 * &lt;itemsheader/&gt;&lt;items&gt;&lt;item/&gt;...&lt;/items&gt;&lt;/instruction&gt;...
 */
public class RemediationInstruction
{
    public String       title;
    public String       description;
    public String       header;
    public List<String> items   = new ArrayList<>();

    /**
     * Malformed XML gives the instructions parsed before the fault.
     */
    public static List<RemediationInstruction> fromXml(String xml)
    {
        List<RemediationInstruction> instructions = new ArrayList<>();
        RemediationInstruction current = null;
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String name = parser.getName();
                if ("instruction".equals(name))
                {
                    current = new RemediationInstruction();
                    instructions.add(current);
                } else if (current != null && "title".equals(name))
                {
                    current.title = parser.nextText();
                } else if (current != null && "description".equals(name))
                {
                    current.description = parser.nextText();
                } else if (current != null && "itemsheader".equals(name))
                {
                    current.header = parser.nextText();
                } else if (current != null && "item".equals(name))
                {
                    current.items.add(parser.nextText());
                }
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return instructions;
    }
}
