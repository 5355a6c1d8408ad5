/*
 * Builds an editable form from an XMPP query, either a jabber:x:data form or a legacy list of one
 * element per field, and serializes the edited values back to XML in toString. The constructor
 * picks the mode, adds one body item per field, and puts any instructions first as a text block.
 * legacyMode records that choice so toString knows which item types to write. Commands go straight
 * to the listener, and getAction returns the iq id given at construction.
 */
import javax.microedition.lcdui.Display;

/**
 * XMPP data form handler.
 * Parses and renders data forms (jabber:x:data) and legacy field lists.
 */
final class DataForm extends TextEditCanvas
{
    private CommandListener2 listener;
    private String title = "";
    private String instructions = "";
    private String action = "";
    private boolean legacyMode;

    /**
     * Creates form from XMPP data form XML.
     */
    public DataForm(Display display, String title, String iqId, XmlParser data, CommandListener2 listener)
    {
        super(display);
        setBlinkEnabled(true);
        action = iqId;
        this.listener = listener;
        this.title = title;

        // Either the element itself or its x child may carry the data-form namespace; the child is
        // used when it does.
        if (data.getAttribute("xmlns").equals("jabber:x:data") ||
            data.getChild("x").getAttribute("xmlns").equals("jabber:x:data"))
        {
            // jabber:x:data form
            legacyMode = false;
            XmlParser form = null;
            if (data.getChild("x").getAttribute("xmlns").equals("jabber:x:data"))
                form = data.getChild("x");
            else
                form = data;

            // The form type is read here but its value is not kept.
            form.getAttribute("type");

            if (form.getChild("title").readText().length() > 0)
                this.title = form.getChild("title").readText();

            // resetIteration makes nextChild start again from the first child.
            form.resetIteration();
            XmlParser child = null;
            while ((child = form.nextChild()) != null)
            {
                if (child.readName().equals("field"))
                {
                    addBodyItem(new FormField(this, child));
                }
                else if (child.readName().equals("instructions"))
                {
                    // Several instructions elements are joined, each followed by a newline.
                    instructions = new StringBuffer().append(instructions).append(child.readText()).append("\n").toString();
                }
                else if (child.readName().equals("item"))
                {
                    // Only the first field of each item is used, and it is added with mode 2.
                    XmlParser field = child.getChild("field");
                    addBodyItem(new FormField(this, field, 2));
                }
            }
        }
        else
        {
            // Legacy format: one child element per field
            legacyMode = true;
            XmlParser child = null;
            while ((child = data.nextChild()) != null)
            {
                if (child.readName().equals("instructions"))
                    instructions = new StringBuffer().append(child.readText()).append("\n").toString();
                else if (child.readName().equals("unregister") || child.readName().equals("registered"))
                    addBodyItem(new CheckBoxItem(this, Strings.get(136), false));
                else
                    addBodyItem(new InputTextField(this, child.readName(), child.readText()));
            }
        }

        setTitle(this.title);
        if (instructions.length() > 0)
            insertBodyItem(0, new TextBlock(this, new StringBuffer().append(instructions).append("\n").toString()));
    }

    public final void onCommand(int command)
    {
        listener.onCommand(command);
    }

    /**
     * Serializes form to XML for submission.
     */
    public final String toString()
    {
        if (!legacyMode)
        {
            String xml = "<x xmlns='jabber:x:data' type='submit'>";
            // Items are walked from last to first, so fields are written in reverse body order;
            // the instructions block fails the type check and is skipped.
            for (int i = getBodyItemCount() - 1; i >= 0; i--)
            {
                SelectableItem item = getBodyItem(i);
                if (item instanceof FormField)
                {
                    FormField field = (FormField) item;
                    xml = new StringBuffer().append(xml).append(field.toString()).toString();
                }
            }
            xml = new StringBuffer().append(xml).append("</x>").toString();
            return xml;
        }
        else
        {
            String xml = "";
            for (int i = getBodyItemCount() - 1; i >= 0; i--)
            {
                SelectableItem item = getBodyItem(i);
                if (item instanceof InputTextField)
                {
                    InputTextField input = (InputTextField) item;
                    xml = new StringBuffer().append(xml).append("<").append(AppUtils.escapeXml(input.getTitle())).append(">").toString();
                    xml = new StringBuffer().append(xml).append(AppUtils.escapeXml(input.getString())).toString();
                    xml = new StringBuffer().append(xml).append("</").append(AppUtils.escapeXml(input.getTitle())).append(">").toString();
                }
                else if (item instanceof CheckBoxItem)
                {
                    // A checked box returns the remove request at once, so no field values are
                    // sent, whatever their position.
                    boolean unregister = ((CheckBoxItem) item).isChecked();
                    if (unregister)
                        return "<remove/>";
                }
            }
            return xml;
        }
    }

    public final String getAction()
    {
        return action;
    }
}
