/*
 * Draws one row of labels side by side, each in a column whose width is a percentage of the item's
 * width. The row is filled with the selection color or the background color depending on focus.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LabelTable extends SelectableItem {
    /**
     * Column widths in percent. paint reads one label per entry, so labels needs at least as many
     * entries.
     */
    int[] percents;
    String[] labels;
    
    public LabelTable(FormHost host, String[] labels, int[] percents) {
        super(host);
        this.labels = labels;
        this.percents = percents;
        resize(width, height);
    }
    
    public final void paint(Graphics g, boolean focused) {
        g.setColor(focused ? getOwner().getSelectionColor() : getOwner().getBackgroundColor());
        g.fillRect(0, 0, width, getContentHeight());
        g.setColor(focused ? getOwner().getSelectedTextColor() : getOwner().getTextColor());
        int x = 2;
        Font _font = getOwner().getFont();
        int baseline = _font.getBaselinePosition();
        int textHeight = _font.getHeight();
        // On that device the baseline is set to three quarters of the font height instead of the
        // font's own value.
        if(Talk.isNokia6230) {
            baseline = textHeight * 3 / 4;
        }
        int shortfall = AppUtils.calculateShortfall(textHeight, baseline);
        baseline += shortfall;
        g.setFont(_font);
        for(int i = 0; i < percents.length; ++i) {
            // For width 200 and 25 percent, the column is 50 px wide, and the next label starts 50
            // px further right.
            int left = width * percents[i] / 100;
            String label = labels[i];
            int gp_x = g.getClipX();
            int gp_y = g.getClipY();
            int gp_w = g.getClipWidth();
            int gp_h = g.getClipHeight();
            // clip each label to its column
            g.setClip(Math.max(x, gp_x), Math.max(0, gp_y), Math.min(left, gp_w), Math.min(getContentHeight(), gp_h));
            g.drawString(label, x, baseline, Graphics.BASELINE | Graphics.LEFT);
            // Restores the caller's clip before the next column.
            g.setClip(gp_x, gp_y, gp_w, gp_h);
            x += left;
        }
    }
    
    public final int getContentHeight() {
        return getOwner().getFont().getHeight();
    }
    
    public final void resize(int pw, int ph) {
        this.width = pw;
        this.height = ph;
    }
    
    public final void setLabels(String[] labels) {
        this.labels = labels;
    }
    
}
