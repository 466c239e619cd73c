package org.melrera.linkvpn.logic.imc;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One remediation instruction sent by the IMV: an &lt;instruction&gt; element of charon's XML
 * &lt;remediationinstructions&gt;&lt;instruction&gt;...&lt;/instruction&gt;... No screen shows
 * their text, so it is not kept.
 */
public class RemediationInstruction
{
    /**
     * Malformed XML gives the instructions found before the fault.
     */
    public static List<RemediationInstruction> fromXml(String xml)
    {
        List<RemediationInstruction> instructions = new ArrayList<>();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG && "instruction".equals(parser.getName()))
                {
                    instructions.add(new RemediationInstruction());
                }
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return instructions;
    }
}
