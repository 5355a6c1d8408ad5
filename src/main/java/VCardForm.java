import javax.microedition.lcdui.Display;

/**
 * Shows a vCard either read-only (mode 0) or as editable fields (any other mode), and rebuilds the
 * vCard XML from those fields.
 */
final class VCardForm extends TextEditCanvas {
    private FormListener listener;
    private int mode;

    public VCardForm(Display display, FormListener commandListener, int formMode, XmlParser parser) {
        super(display);
        setBlinkEnabled(true);
        setTitle(Lang.get(278));
        this.listener = commandListener;
        this.mode = formMode;
        addSoftKeyCommand(255, 1, 2);
        // Mode 0 locks the body and offers no command 254. Other modes add command 254, which
        // passes the mode back to the listener.
        if (formMode != 0) {
            addSoftKeyCommand(254, 6, 1);
        } else {
            body.locked = true;
        }
        // The order of these calls must match the indices read in toVCard, so in edit mode item 13
        // is the phone number. A missing element yields the shared empty parser, whose readText
        // returns an empty string, so value is never null here.
        addField(Lang.get(261), parser.getChild("FN").readText());
        addField(Lang.get(262), parser.getChild("NICKNAME").readText());
        addField(Lang.get(263), parser.getChild("BDAY").readText());
        addField(Lang.get(264), parser.getChild("ADR").getChild("STREET").readText());
        addField(Lang.get(265), parser.getChild("ADR").getChild("EXTADR").readText());
        addField(Lang.get(266), parser.getChild("ADR").getChild("LOCALITY").readText());
        addField(Lang.get(267), parser.getChild("ADR").getChild("REGION").readText());
        addField(Lang.get(268), parser.getChild("ADR").getChild("PCODE").readText());
        addField(Lang.get(269), parser.getChild("ADR").getChild("CTRY").readText());
        addField(Lang.get(270), parser.getChild("ORG").getChild("ORGNAME").readText());
        addField(Lang.get(271), parser.getChild("ORG").getChild("ORGUNIT").readText());
        addField(Lang.get(272), parser.getChild("TITLE").readText());
        addField(Lang.get(273), parser.getChild("ROLE").readText());
        addField(Lang.get(274), parser.getChild("TEL").getChild("NUMBER").readText());
        addField(Lang.get(275), parser.getChild("EMAIL").getChild("USERID").readText());
        addField(Lang.get(276), parser.getChild("URL").readText());
        addField(Lang.get(277), parser.getChild("DESC").readText());
        setBodyIndex(0);
    }

    /**
     * Returns the text of body item index, or an empty string when that item is not an input
     * field. Any failure while reading is logged and also gives an empty string, never an
     * exception.
     */
    private String getField2(int index) {
        try {
            if (!(body.getItem(index) instanceof InputTextField)) {
                return "";
            }
            InputTextField input;
            return (input = (InputTextField) body.getItem(index)).getString();
        } catch (Throwable ex) {
            Throwable error = ex;
            Util.logError(ex, new StringBuffer().append("VCardForm::getField(").append(index).append(")").toString());
            return "";
        }
    }

    private void addField(String name, String value) {
        // In read-only mode empty values are dropped, so item indices no longer follow field
        // order. Only edit mode keeps one item per field.
        if (this.mode != 0 || value.length() > 0) {
            if (this.mode != 0) {
                addBodyItem(new InputTextField(this, name, value));
                return;
            }
            // Read-only items show the label and the value joined by one space.
            addBodyItem(new TextBlock(this, new StringBuffer().append(name).append(" ").append(value).toString(), 0, false));
        }
    }

    public final void onCommand(int commandId) {
        if (commandId == 255) {
            showPending();
            return;
        }
        if (commandId == 254) {
            this.listener.onCommand(this.mode);
            return;
        }
        super.onCommand(commandId);
    }

    /**
     * Every field is written, even when empty, in a fixed element order under the vcard-temp
     * namespace. Each value is XML-escaped before it goes between its tags.
     */
    public final String toVCard() {
        String xml = new StringBuffer().append("<vCard xmlns='vcard-temp'>").append("<FN>").append(Util.escapeXml(getField2(0))).append("</FN>").toString();
        String xml1 = new StringBuffer().append(xml).append("<NICKNAME>").append(Util.escapeXml(getField2(1))).append("</NICKNAME>").toString();
        String xml2 = new StringBuffer().append(xml1).append("<BDAY>").append(Util.escapeXml(getField2(2))).append("</BDAY>").toString();
        String xml3 = new StringBuffer().append(xml2).append("<ADR>").toString();
        String xml4 = new StringBuffer().append(xml3).append("<STREET>").append(Util.escapeXml(getField2(3))).append("</STREET>").toString();
        String xml5 = new StringBuffer().append(xml4).append("<EXTADR>").append(Util.escapeXml(getField2(4))).append("</EXTADR>").toString();
        String xml6 = new StringBuffer().append(xml5).append("<LOCALITY>").append(Util.escapeXml(getField2(5))).append("</LOCALITY>").toString();
        String xml7 = new StringBuffer().append(xml6).append("<REGION>").append(Util.escapeXml(getField2(6))).append("</REGION>").toString();
        String xml8 = new StringBuffer().append(xml7).append("<PCODE>").append(Util.escapeXml(getField2(7))).append("</PCODE>").toString();
        String xml9 = new StringBuffer().append(xml8).append("<CTRY>").append(Util.escapeXml(getField2(8))).append("</CTRY>").toString();
        String xml10 = new StringBuffer().append(xml9).append("</ADR>").toString();
        String xml11 = new StringBuffer().append(xml10).append("<ORG>").toString();
        String xml12 = new StringBuffer().append(xml11).append("<ORGNAME>").append(Util.escapeXml(getField2(9))).append("</ORGNAME>").toString();
        String xml13 = new StringBuffer().append(xml12).append("<ORGUNIT>").append(Util.escapeXml(getField2(10))).append("</ORGUNIT>").toString();
        String xml14 = new StringBuffer().append(xml13).append("</ORG>").toString();
        String xml15 = new StringBuffer().append(xml14).append("<TITLE>").append(Util.escapeXml(getField2(11))).append("</TITLE>").toString();
        String xml16 = new StringBuffer().append(xml15).append("<ROLE>").append(Util.escapeXml(getField2(12))).append("</ROLE>").toString();
        String xml17 = new StringBuffer().append(xml16).append("<TEL><NUMBER>").append(Util.escapeXml(getField2(13))).append("</NUMBER></TEL>").toString();
        String xml18 = new StringBuffer().append(xml17).append("<EMAIL><USERID>").append(Util.escapeXml(getField2(14))).append("</USERID></EMAIL>").toString();
        String xml19 = new StringBuffer().append(xml18).append("<URL>").append(Util.escapeXml(getField2(15))).append("</URL>").toString();
        String xml20 = new StringBuffer().append(xml19).append("<DESC>").append(Util.escapeXml(getField2(16))).append("</DESC>").toString();
        return new StringBuffer().append(xml20).append("</vCard>").toString();
    }
}
