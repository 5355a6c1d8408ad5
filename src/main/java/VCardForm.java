/*
 * Shows the vCard fields read from an XmlParser and can write them back as vCard XML. With
 * formMode 0, each non-empty field becomes a read-only TextBlock in page mode. With any other
 * mode, all seventeen fields become editable InputTextFields, and a second soft key 254 sends the
 * mode to the supplied listener. toVCard rebuilds the XML from the fields by body position. Soft
 * key 255 calls showPending in both modes.
 */
import javax.microedition.lcdui.Display;

final class VCardForm extends TextEditCanvas {
    /**
     * Receives command 254 with the form mode as its argument.
     */
    private CommandListener2 listener;
    private int mode;

    public VCardForm(Display display, CommandListener2 commandListener, int formMode, XmlParser parser) {
        super(display);
        setBlinkEnabled(true);
        setTitle(Strings.get(278));
        this.listener = commandListener;
        this.mode = formMode;
        addSoftKeyCommand(255, 1, 2);
        if (formMode != 0) {
            addSoftKeyCommand(254, 6, 1);
        } else {
            body.pageMode = true;
        }
        // A missing element yields "", because getChild returns a parser with no data, and
        // getChild and readText on it stop at once. For example, a vCard without ADR gives "" for
        // all six address fields. The order of these calls fixes the body positions that getField
        // and toVCard use, 0 for FN up to 16 for DESC.
        addField(Strings.get(261), parser.getChild("FN").readText());
        addField(Strings.get(262), parser.getChild("NICKNAME").readText());
        addField(Strings.get(263), parser.getChild("BDAY").readText());
        addField(Strings.get(264), parser.getChild("ADR").getChild("STREET").readText());
        addField(Strings.get(265), parser.getChild("ADR").getChild("EXTADR").readText());
        addField(Strings.get(266), parser.getChild("ADR").getChild("LOCALITY").readText());
        addField(Strings.get(267), parser.getChild("ADR").getChild("REGION").readText());
        addField(Strings.get(268), parser.getChild("ADR").getChild("PCODE").readText());
        addField(Strings.get(269), parser.getChild("ADR").getChild("CTRY").readText());
        addField(Strings.get(270), parser.getChild("ORG").getChild("ORGNAME").readText());
        addField(Strings.get(271), parser.getChild("ORG").getChild("ORGUNIT").readText());
        addField(Strings.get(272), parser.getChild("TITLE").readText());
        addField(Strings.get(273), parser.getChild("ROLE").readText());
        addField(Strings.get(274), parser.getChild("TEL").getChild("NUMBER").readText());
        addField(Strings.get(275), parser.getChild("EMAIL").getChild("USERID").readText());
        addField(Strings.get(276), parser.getChild("URL").readText());
        addField(Strings.get(277), parser.getChild("DESC").readText());
        setBodyIndex(0);
    }

    /**
     * Returns the text of the body item at index, or "" when that item is not an InputTextField,
     * as every TextBlock in mode 0 is. Any Throwable from the lookup is logged with the index and
     * also turned into "".
     */
    private String getField(int index) {
        try {
            if (!(body.getItem(index) instanceof InputTextField)) {
                return "";
            }
            return ((InputTextField) body.getItem(index)).getString();
        } catch (Throwable ex) {
            AppUtils.logError(ex, new StringBuffer().append("VCardForm::getField(").append(index).append(")").toString());
            return "";
        }
    }

    private void addField(String name, String value) {
        // In edit mode every field is added, even when empty, so positions stay 0 to 16. In mode
        // 0, empty values are dropped, and label and value are joined by one space, e.g. label L
        // and value "Ann" give "L Ann".
        if (this.mode != 0 || value.length() > 0) {
            if (this.mode != 0) {
                addBodyItem(new InputTextField(this, name, value));
                return;
            }
            addBodyItem(new TextBlock(this, new StringBuffer().append(name).append(" ").append(value).toString(), 0, false));
        }
    }

    public final void onCommand(int commandId) {
        if (commandId == 255) {
            showPending();
            return;
        }
        if (commandId == 254) {
            // The listener gets the mode, not the command id.
            this.listener.onCommand(this.mode);
            return;
        }
        super.onCommand(commandId);
    }

    /**
     * Serializes the seventeen fields in body order as a vcard-temp element, escaping each value
     * with AppUtils.escapeXml. Address parts are nested in ADR, organization parts in ORG, the
     * number in TEL and the user id in EMAIL. Empty fields still produce their element, e.g. an
     * empty field 2 gives <BDAY></BDAY>.
     */
    public final String toVCard() {
        String xml = new StringBuffer().append("<vCard xmlns='vcard-temp'>").append("<FN>").append(AppUtils.escapeXml(getField(0))).append("</FN>").toString();
        String xml1 = new StringBuffer().append(xml).append("<NICKNAME>").append(AppUtils.escapeXml(getField(1))).append("</NICKNAME>").toString();
        String xml2 = new StringBuffer().append(xml1).append("<BDAY>").append(AppUtils.escapeXml(getField(2))).append("</BDAY>").toString();
        String xml3 = new StringBuffer().append(xml2).append("<ADR>").toString();
        String xml4 = new StringBuffer().append(xml3).append("<STREET>").append(AppUtils.escapeXml(getField(3))).append("</STREET>").toString();
        String xml5 = new StringBuffer().append(xml4).append("<EXTADR>").append(AppUtils.escapeXml(getField(4))).append("</EXTADR>").toString();
        String xml6 = new StringBuffer().append(xml5).append("<LOCALITY>").append(AppUtils.escapeXml(getField(5))).append("</LOCALITY>").toString();
        String xml7 = new StringBuffer().append(xml6).append("<REGION>").append(AppUtils.escapeXml(getField(6))).append("</REGION>").toString();
        String xml8 = new StringBuffer().append(xml7).append("<PCODE>").append(AppUtils.escapeXml(getField(7))).append("</PCODE>").toString();
        String xml9 = new StringBuffer().append(xml8).append("<CTRY>").append(AppUtils.escapeXml(getField(8))).append("</CTRY>").toString();
        String xml10 = new StringBuffer().append(xml9).append("</ADR>").toString();
        String xml11 = new StringBuffer().append(xml10).append("<ORG>").toString();
        String xml12 = new StringBuffer().append(xml11).append("<ORGNAME>").append(AppUtils.escapeXml(getField(9))).append("</ORGNAME>").toString();
        String xml13 = new StringBuffer().append(xml12).append("<ORGUNIT>").append(AppUtils.escapeXml(getField(10))).append("</ORGUNIT>").toString();
        String xml14 = new StringBuffer().append(xml13).append("</ORG>").toString();
        String xml15 = new StringBuffer().append(xml14).append("<TITLE>").append(AppUtils.escapeXml(getField(11))).append("</TITLE>").toString();
        String xml16 = new StringBuffer().append(xml15).append("<ROLE>").append(AppUtils.escapeXml(getField(12))).append("</ROLE>").toString();
        String xml17 = new StringBuffer().append(xml16).append("<TEL><NUMBER>").append(AppUtils.escapeXml(getField(13))).append("</NUMBER></TEL>").toString();
        String xml18 = new StringBuffer().append(xml17).append("<EMAIL><USERID>").append(AppUtils.escapeXml(getField(14))).append("</USERID></EMAIL>").toString();
        String xml19 = new StringBuffer().append(xml18).append("<URL>").append(AppUtils.escapeXml(getField(15))).append("</URL>").toString();
        String xml20 = new StringBuffer().append(xml19).append("<DESC>").append(AppUtils.escapeXml(getField(16))).append("</DESC>").toString();
        return new StringBuffer().append(xml20).append("</vCard>").toString();
    }
}
