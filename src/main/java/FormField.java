/*
 * Builds one editable field of an XML form and stands in for it on the form. The constructor reads
 * the field node's type, var, label, desc, option and value children, and picks one widget for the
 * type: a check box, a text block, a multi-choice list, a single choice field or a text input.
 * Painting, sizing and touch, key and idle events all go to that widget through runtime type
 * checks. toString writes the current value back as a field element holding one value element per
 * selected value.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class FormField extends SelectableItem
{
    /**
     * An empty var makes toString return an empty string, so the field yields no XML.
     */
    private String varName = "";
    private SelectableItem item;
    /**
     * A code from 1 to 10 as set by parseType, or a positive type passed to the constructor.
     */
    private int type;
    /**
     * Set only for hidden fields (type 3); toString sends it back unchanged.
     */
    private String hiddenValue = "";
    
    public FormField(FormHost host, XmlParser node) {
        // Passes -1, so the type comes from the node's type attribute.
        this(host, node, -1);
    }
    
    public FormField(FormHost host, XmlParser fieldNode, int type) {
        super(host);
        Vector values = new Vector();
        Vector options = new Vector();
        String labelText = null;
        String titleText = null;
        int typeOverride = -1;
        // Only a positive type overrides the attribute; 0 and negative values are ignored.
        if(type > 0) {
            typeOverride = type;
        }
        this.type = typeOverride > 0 ? typeOverride : parseType(fieldNode.getAttribute("type"));
        varName = fieldNode.getAttribute("var");
        boolean reqFlag = fieldNode.getChild("required").readText().equals("true");
        labelText = fieldNode.getAttribute("label");
        titleText = fieldNode.getChild("desc").readText();
        fieldNode.resetIteration();
        XmlParser child;
        // Option children become key/label pairs built from their value text and label attribute.
        // Value children are gathered in order, and any other child is skipped.
        while((child = fieldNode.nextChild()) != null) {
            if(child.readName().equals("option")) {
                String optionLabel = child.getAttribute("label");
                String optionValue = child.getChild("value").readText();
                options.addElement(new LabeledAddress(optionLabel, optionValue));
            } else if(child.readName().equals("value")) {
                values.addElement(child.readText());
            }
        }
        // The first value is the default for single-valued widgets; with no value child it is the
        // empty string.
        String value = values.size() > 0 ? (String)values.elementAt(0) : "";
        SelectableItem selectableItem;
        if(this.type == 1) {
            // Checked when the value is "true" or "1"; anything else, including empty, leaves the
            // box unchecked.
            selectableItem = new CheckBoxItem(host, labelText, value.equals("true") || value.equals("1"));
        } else if(this.type == 2) {
            selectableItem = new TextBlock(host, value, host.getTitleFont(), 1);
        } else if(this.type == 3) {
            // A hidden field shows an empty text block and keeps its value apart for toString.
            hiddenValue = value;
            selectableItem = new TextBlock(host, "");
        } else if(this.type == 6 || this.type == 4) {
            MultiChoiceList itemList;
            itemList = new MultiChoiceList(host, labelText);
            // Walks the options from the end and inserts each at 0, so the list ends up in
            // document order: for A, B, C it inserts C, then B, then A in front of them.
            for(int i = options.size() - 1; i >= 0; --i) {
                LabeledAddress opt = (LabeledAddress)options.elementAt(i);
                String addr = opt.getAddress();
                boolean isSelected = false;
                // An option is checked when its value equals any of the value children.
                for(int j = values.size() - 1; j >= 0; --j) {
                    if(addr.equals((String)values.elementAt(j))) {
                        isSelected = true;
                        break;
                    }
                }
                itemList.insertItem(0, addr, opt.getDisplayName(), isSelected);
            }
            // Builds the list's summary text from the checked labels.
            itemList.updateValueText();
            selectableItem = itemList;
            if(this.type == 4) {
                // jid-multi lists get one more entry after the options, keyed ">..." and labelled
                // with string 170 followed by " JID ...".
                itemList.addItem(">...", Strings.get(170) + " JID ...", ImageCache.getImage(32));
            }
            // The desc text becomes the hint only when it is non-empty; the same holds for every
            // widget below.
            if(titleText.length() > 0) {
                itemList.setHint(titleText);
            }
        } else if(this.type == 7 || this.type == 5) {
            selectableItem = new ChoiceField(host, labelText);
            final ChoiceField chsField = (ChoiceField)selectableItem;
            for(int i = options.size() - 1; i >= 0; --i) {
                LabeledAddress opt = (LabeledAddress)options.elementAt(i);
                String addr = opt.getAddress();
                chsField.insertItem(0, addr, opt.getDisplayName());
            }
            // Passes the first value to setSelectedLabel, which toString later reads back through
            // getSelectedLabel.
            chsField.setSelectedLabel(value);
            if(titleText.length() > 0) {
                chsField.setHint(titleText);
            }
        } else if(this.type == 8) {
            selectableItem = new InputTextField(host, labelText, value, 0, 500, 3);
            if(titleText.length() > 0) {
                final InputTextField inputField = (InputTextField)selectableItem;
                inputField.setHint(titleText);
            }
        } else if(this.type == 9) {
            selectableItem = new InputTextField(host, labelText, value, 65536, 500);
            if(titleText.length() > 0) {
                final InputTextField inputField = (InputTextField)selectableItem;
                inputField.setHint(titleText);
            }
        } else {
            // text-single and every unknown type (10) get an input built from only the label and
            // the value.
            selectableItem = new InputTextField(host, labelText, value);
            if(titleText.length() > 0) {
                final InputTextField inputField = (InputTextField)selectableItem;
                inputField.setHint(titleText);
            }
        }
        this.item = selectableItem;
    }
    
    /**
     * Serializes the field: the var is XML-escaped into the field element, and each current value
     * goes into its own value element.
     */
    public final String toString() {
        String result = "";
        if(varName.length() > 0) {
            String xml = "<field var='" + AppUtils.escapeXml(varName) + "'>";
            String value = null;
            // MultiChoiceList extends ChoiceField, so it must be tested before ChoiceField here
            // and in every dispatch below; otherwise a multi-choice list would be handled as a
            // single choice.
            if(item instanceof InputTextField) {
                value = ((InputTextField)item).getString();
                xml += "<value>" + AppUtils.escapeXml(value) + "</value>";
            } else if(item instanceof MultiChoiceList) {
                // Writes one value element per checked option, in the order the Hashtable
                // enumerates them rather than list order.
                Hashtable checked = ((MultiChoiceList)item).getCheckedStates();
                Enumeration keys = checked.keys();
                while(keys.hasMoreElements()) {
                    Object opt = keys.nextElement();
                    Object selected = checked.get(opt);
                    if(((Boolean)selected).booleanValue()) {
                        value = (String)opt;
                        xml += "<value>" + AppUtils.escapeXml(value) + "</value>";
                    }
                }
            } else if(item instanceof ChoiceField) {
                value = ((ChoiceField)item).getSelectedLabel();
                xml += "<value>" + AppUtils.escapeXml(value) + "</value>";
            } else if(item instanceof CheckBoxItem) {
                boolean selected = ((CheckBoxItem)item).isChecked();
                // Booleans are sent as "1" or "0".
                value = selected ? "1" : "0";
                xml += "<value>" + AppUtils.escapeXml(value) + "</value>";
            }
            // Text blocks match no branch above, so a fixed field writes an empty field element
            // and a hidden field writes only its stored value.
            if(type == 3) {
                value = hiddenValue;
                xml += "<value>" + AppUtils.escapeXml(value) + "</value>";
            }
            result = xml + "</field>";
        }
        return result;
    }
    
    /**
     * Maps a type name to its code. "text-single" and any unknown name give 10; for example,
     * "list-multi" gives 6.
     */
    private static int parseType(String str) {
        int type = 10;
        if(str.equals("boolean")) {
            type = 1;
        } else if(str.equals("fixed")) {
            type = 2;
        } else if(str.equals("hidden")) {
            type = 3;
        } else if(str.equals("jid-multi")) {
            type = 4;
        } else if(str.equals("jid-single")) {
            type = 5;
        } else if(str.equals("list-multi")) {
            type = 6;
        } else if(str.equals("list-single")) {
            type = 7;
        } else if(str.equals("text-multi")) {
            type = 8;
        } else if(str.equals("text-private")) {
            type = 9;
        }
        return type;
    }
    
    /**
     * Draws the widget. Only a paint failure in a multi-choice list is caught and logged; failures
     * in the other widgets propagate.
     */
    public final void paint(Graphics g, final boolean focused) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).paint(g, focused);
        } else if(item instanceof MultiChoiceList) {
            try {
                ((MultiChoiceList)item).paint(g, focused);
            } catch(final Throwable th) {
                AppUtils.logThrowable(th);
            }
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).paint(g, focused);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).paint(g, focused);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).paint(g, focused);
        }
    }
    
    /**
     * Every widget the constructor builds matches one branch, so the fallback 0 is never reached
     * for a built field.
     */
    public final int getContentHeight() {
        int height = 0;
        if(item instanceof InputTextField) {
            height = ((InputTextField)item).getContentHeight();
        } else if(item instanceof MultiChoiceList) {
            height = ((MultiChoiceList)item).getContentHeight();
        } else if(item instanceof ChoiceField) {
            height = ((ChoiceField)item).getContentHeight();
        } else if(item instanceof TextBlock) {
            height = ((TextBlock)item).getContentHeight();
        } else if(item instanceof CheckBoxItem) {
            height = ((CheckBoxItem)item).getContentHeight();
        }
        return height;
    }
    
    /**
     * Passes the new size straight to the widget; the field keeps no size of its own.
     */
    public final void resize(final int width, final int height) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).resize(width, height);
        } else if(item instanceof MultiChoiceList) {
            ((MultiChoiceList)item).resize(width, height);
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).resize(width, height);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).resize(width, height);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).resize(width, height);
        }
    }
    
    /**
     * Touch events go to the widget with the same coordinates, unchanged.
     */
    public final void onPress(final int x, final int y) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).onPress(x, y);
        } else if(item instanceof MultiChoiceList) {
            ((MultiChoiceList)item).onPress(x, y);
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).onPress(x, y);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).onPress(x, y);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).onPress(x, y);
        }
    }
    
    public final void onRelease(final int x, final int y) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).onRelease(x, y);
        } else if(item instanceof MultiChoiceList) {
            ((MultiChoiceList)item).onRelease(x, y);
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).onRelease(x, y);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).onRelease(x, y);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).onRelease(x, y);
        }
    }
    
    public final void onDrag(final int x, final int y) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).onDrag(x, y);
        } else if(item instanceof MultiChoiceList) {
            ((MultiChoiceList)item).onDrag(x, y);
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).onDrag(x, y);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).onDrag(x, y);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).onDrag(x, y);
        }
    }
    
    /**
     * Key presses go to the widget in the same type order as paint.
     */
    public final void onKey(final int key) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).onKey(key);
        } else if(item instanceof MultiChoiceList) {
            ((MultiChoiceList)item).onKey(key);
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).onKey(key);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).onKey(key);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).onKey(key);
        }
    }
    
    public final void onKeyEvent(final int key) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).onKeyEvent(key);
        } else if(item instanceof MultiChoiceList) {
            ((MultiChoiceList)item).onKeyEvent(key);
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).onKeyEvent(key);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).onKeyEvent(key);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).onKeyEvent(key);
        }
    }
    
    /**
     * Forwards the delta value to the widget.
     */
    public final void onIdle(final int delta) {
        if(item instanceof InputTextField) {
            ((InputTextField)item).onIdle(delta);
        } else if(item instanceof MultiChoiceList) {
            ((MultiChoiceList)item).onIdle(delta);
        } else if(item instanceof ChoiceField) {
            ((ChoiceField)item).onIdle(delta);
        } else if(item instanceof TextBlock) {
            ((TextBlock)item).onIdle(delta);
        } else if(item instanceof CheckBoxItem) {
            ((CheckBoxItem)item).onIdle(delta);
        }
    }
    
}
