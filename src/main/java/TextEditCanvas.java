/*
 * Draws and drives a text-editing screen built from a title bar (or a red override title), an
 * optional tab bar, a scrolling body of items, an optional red footer, a soft key bar drawn in
 * full-screen mode, and a pop-up options menu that can open a second menu beside it. Key and
 * pointer callbacks go through handleKey and handlePointer, which send each event to the open
 * submenu, else the open menu, else the normal components. Soft key commands are kept in softKeys
 * and, outside full screen, also registered as platform commands, so commandAction can map them
 * back to action ids for onCommand. Opening the menu swaps the soft keys to Select and Cancel, and
 * closing it restores the saved pair. relayout sizes every part from the screen size, and paint
 * calls it again when the pending full-screen flag or the size changes; a Timer toggles cursorOn
 * for the caret blink.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextEditCanvas
  extends Canvas 
  implements FormHost, CommandListener, IndexListener, CommandListener2 
{
  /**
   * Internal key codes returned by mapKeyCode, so handleKey sees one value per key whatever raw
   * code the device sent.
   */
  private static final int LEFT_SOFT_KEY = -6;
  private static final int RIGHT_SOFT_KEY = -7;
  private static final int KEY_CLEAR = -8;
  private static final int KEY_BACK = -11;
  private static final int KEY_ENTER = -13;
  
  // soft key slots of the soft key bar
  private static final int SOFTKEY_LEFT = 2;
  private static final int SOFTKEY_RIGHT = 3;
  
  /**
   * Action ids dispatched through onCommand; each *_CHOSEN id is handed to a dialog along with
   * this listener and comes back through onCommand once the user has picked something.
   */
  private static final int COMMAND_SELECT = 215;
  private static final int COMMAND_BACK = 214;
  private static final int COMMAND_INPUT_METHOD = 213;
  private static final int COMMAND_INPUT_METHOD_CHOSEN = 212;
  protected static final int COMMAND_INSERT_CHAR = 211;
  private static final int COMMAND_INSERT_CHAR_CHOSEN = 210;
  
  /**
   * Which screen edge the options menu is drawn against; paint and handlePointer place the menu
   * the same way from this value.
   */
  private static final int MENU_ALIGN_LEFT = 0;
  private static final int MENU_ALIGN_RIGHT = 1;
  
  protected Display display;
  protected Displayable nextDisplayable;
  
  /**
   * Time of the last handled press or repeat, used by keyRepeated to drop repeats that arrive too
   * close together.
   */
  protected long lastKeyTime = 0;
  
  /**
   * Size the open menu was fitted to in openMenu; paint and handlePointer both use it to place and
   * hit-test the menu.
   */
  protected boolean menuOpen = false;
  protected int menuHeight= 0;
  protected int menuWidth = 0;  
  protected int menuAlign = MENU_ALIGN_RIGHT;
  
  /**
   * Only meaningful while menuOpen is true; closing the main menu also clears this flag.
   */
  protected boolean subMenuOpen = false;
  protected int subMenuHeight = 0;
  protected int subMenuWidth = 0;  
  
  protected ColorBar header;
  protected ContainerItem body;
  
  protected SoftKeyBar softKeys;
  /**
   * Soft key ids and commands saved when the menu opens and put back when it closes.
   */
  protected int leftSoftKeyId;
  protected int rightSoftKeyId;
  protected Command leftCommand;
  protected Command rightCommand;
  
  protected MenuBar optionsMenu;
  protected MenuBar editMenu;
  
  /**
   * When either override has non-empty text it is drawn, over the header for the title and above
   * the soft key bar for the footer.
   */
  protected ColorBar titleOverride;
  protected ColorBar footerOverride;
  
  protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
    protected int bgColor       = 0xffffff;
    protected int selectedTextColor = 0xffffff;
    protected int textColor     = 0x000000;
    protected int textHighlightColor = 0xffffff;
    protected int highlightColor = 0x5599ff;
    protected int selectionColor = 0x5599ff;
    protected int borderColor   = 0x557799;
  
    protected TabBar infoBar;
    protected boolean infoBarVisible = false;
  
    protected boolean fullScreen = false;
    /**
     * Full-screen state requested by setPendingFullScreen; paint applies it and updates
     * fullScreen, so the change takes effect on the next repaint.
     */
    private boolean pendingFullScreen;
    
    private LanguageList textInputDialog;
    private InsertPrompt insertDialog;
    
    /**
     * The Displayable actually shown. It is this canvas unless a subclass sets another one, in
     * which case sizes come from it and commands are added to both.
     */
    protected Displayable wrappedDisplayable;
    
    /**
     * Screen size at the last relayout; paint compares it with the current size to find out
     * whether a new layout is needed.
     */
    protected int lastHeight;
    protected int lastWidth;
    
    protected boolean cursorOn = false;
    protected Timer blinkTimer;

    protected boolean blinkEnabled = false;
    
  /**
   * wrappedDisplayable is set before anything else because the overridden getWidth and getHeight
   * read it, and the constructor's sizing calls them.
   */
  public TextEditCanvas(Display display) {
    this.display = display;  
    this.wrappedDisplayable = this;
    
    // On Talk.isP9 the mode is only stored as pending and fullScreen stays false, so the first
    // paint sees a difference and switches the mode there.
    setPendingFullScreen(Settings.fullScreen);
    if (Talk.isP9 == false) {
      fullScreen = Settings.fullScreen;
      super.setFullScreenMode(Settings.fullScreen);
    }
    
    font = Talk.getFont(Settings.defaultFontSize);
    
    header = new ColorBar(this, "");
    softKeys = new SoftKeyBar(this);
    infoBar = new TabBar(this, getWidth(), Talk.getFont(Settings.rosterFontSize).getHeight());
    
    // Body height is the screen height minus the header, minus the soft key bar in full screen,
    // minus the info bar when shown; at this point infoBarVisible is still false.
    body = new ContainerItem(this, getWidth(), getHeight() - header.getContentHeight() - (fullScreen ? softKeys.getContentHeight() : 0) - (infoBarVisible ? infoBar.height : 0));
    
    optionsMenu = new MenuBar(this, getWidth() * 1, getHeight() - header.getContentHeight() - (fullScreen ? softKeys.getContentHeight() : 0), COMMAND_SELECT);
    optionsMenu.setFont(Talk.getFont(Settings.menuFontSize));
    
    editMenu = new MenuBar(this, getWidth() * 1, getHeight() - header.getContentHeight() - (fullScreen ? softKeys.getContentHeight() : 0), COMMAND_SELECT);
    editMenu.setFont(Talk.getFont(Settings.menuFontSize));
    
    titleOverride = new ColorBar(this, "");
    titleOverride.setColor(0xCC4444);
    titleOverride.setTextColor(0xFFFFFF);
    
    footerOverride = new ColorBar(this, "");
    footerOverride.setColor(0xCC4444);
    footerOverride.setTextColor(0xFFFFFF);
    
    // relayout at the end also records lastWidth and lastHeight, so the first paint only lays out
    // again if the size or the pending mode differs.
    this.setCommandListener(this);
    relayout();
  }
  
  public final void setPendingFullScreen(boolean value) {
    pendingFullScreen = value;
  }
        
  
  /**
   * Draws the parts as layers from top to bottom, and uses translate to give each part its own
   * origin.
   */
  protected void paint(Graphics graphics) {
    // apply a pending full screen change or a new screen size
    boolean fs;
    // Lays out again when the pending mode or the screen size changed since the last relayout; on
    // Talk.isSgh it does so on every paint.
    if (pendingFullScreen != fullScreen || lastWidth != getWidth() || lastHeight != getHeight() || Talk.isSgh) {
      fs = pendingFullScreen;
      if (fs != fullScreen) {
        fullScreen = fs;
        // In full screen the SoftKeyBar draws the soft keys itself, so their platform commands are
        // taken off; when leaving full screen they are removed first and then added back, which
        // keeps a command from being registered twice.
        if (fs) {
          removeCommandFromBoth(softKeys.getCommand(SOFTKEY_LEFT));
          removeCommandFromBoth(softKeys.getCommand(SOFTKEY_RIGHT));                    
        } else {
          removeCommandFromBoth(softKeys.getCommand(SOFTKEY_LEFT));
          removeCommandFromBoth(softKeys.getCommand(SOFTKEY_RIGHT));
          if (softKeys.getCommand(SOFTKEY_LEFT) != null) {
            addCommandToBoth(softKeys.getCommand(SOFTKEY_LEFT));
          }
          if (softKeys.getCommand(SOFTKEY_RIGHT) != null) {
            addCommandToBoth(softKeys.getCommand(SOFTKEY_RIGHT));
          }                    
        }
      }      
      
      super.setFullScreenMode(fs);
      relayout();
    }
        
    // drawing is layered  
    if (Talk.isK700) graphics.setClip(0, 0, getWidth(),getHeight());
    
    ColorBar titles = null;
    // An override title with any text replaces the header, and its height decides where the rest
    // starts.
    if (titleOverride.getText().length() > 0) {
      titleOverride.paint(graphics, false);
      titles = titleOverride;
    } else {
      header.paint(graphics, false);
      titles = header;
    }
    
    // Translations add up: after the title and the optional info bar the origin sits at the top of
    // the body.
    graphics.translate(0, titles.getContentHeight());
    
    if (infoBarVisible) {
      infoBar.paint(graphics, false);
      graphics.translate(0, infoBar.height);
    }
    
    body.paint(graphics, false);
    
    if (footerOverride.getText().length() > 0) {
      // Subtracting the current translation makes this an absolute move. With height 320, footer
      // 20 and soft key bar 30 in full screen, the footer's origin ends up at y = 270 whatever the
      // body translation was.
      graphics.translate(0 - graphics.getTranslateX(), getHeight() - footerOverride.getContentHeight() - (fullScreen ? softKeys.getContentHeight() : 0) - graphics.getTranslateY());   
      footerOverride.paint(graphics, false);
    }
    
    if (fullScreen) {
      graphics.translate(0 - graphics.getTranslateX(), getHeight() - softKeys.getContentHeight() - graphics.getTranslateY());    
      softKeys.paint(graphics, false);
    }
        
    // Resets the origin to 0,0 so the border and menus below are placed in screen coordinates.
    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
    
    // border
    graphics.setColor(borderColor);
    graphics.setStrokeStyle(Graphics.SOLID);
    graphics.drawLine(0, 0, getWidth() - 1, 0);

    // The line above the soft key bar only exists in full screen, where this canvas draws that
    // bar.
    if (fullScreen) {
      graphics.drawLine(0, getHeight() - softKeys.getContentHeight() - 1, getWidth() - 1, getHeight() - softKeys.getContentHeight() - 1);
    }    
    
    int menuY;
    int menuX;
            
    if (menuOpen) {
      menuX = 0; menuY = 0;
      
      // The menu sits on the soft key bar, or on the bottom edge outside full screen.
      // Right-aligned with width 240, menuWidth 150 and menuHeight 100 in full screen with a 30
      // pixel bar on a 320 screen, it is drawn at x = 90, y = 190.
      if (menuAlign == MENU_ALIGN_RIGHT) {
        menuX = getWidth() - menuWidth;  
        menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);        
        menuY -= menuHeight;                
      } else if (menuAlign == MENU_ALIGN_LEFT) {
        menuX = 0;
        menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);
        menuY -= menuHeight;
      }
      
      graphics.translate(menuX - graphics.getTranslateX(), menuY - graphics.getTranslateY());
            optionsMenu.paint(graphics, false);
    }
    
    if (menuOpen && subMenuOpen) {
      menuX = 0; menuY = 0;
      
      // The submenu goes left of a right-aligned menu, clamped at 0: with width 240, menuWidth 150
      // and subMenuWidth 120 it starts at x = 0 and overlaps the menu.
      if (menuAlign == MENU_ALIGN_RIGHT) {
        menuX = Math.max(0, getWidth() - menuWidth - subMenuWidth);  
        menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);        
        menuY -= subMenuHeight;                
      } else if (menuAlign == MENU_ALIGN_LEFT) {
        // Beside a left-aligned menu it starts at menuWidth, but it is pulled left so it stays on
        // screen: menuWidth 150, width 240 and subMenuWidth 120 give min(150, 119) = 119.
        menuX = Math.min(menuWidth, getWidth() - subMenuWidth - 1);
        menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);
        menuY -= subMenuHeight;
      }
      
      graphics.translate(menuX - graphics.getTranslateX(), menuY - graphics.getTranslateY());
            editMenu.paint(graphics, false);
    }
    
    // Leaves the Graphics origin at 0,0 for whoever draws next.
    graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
  }
  
  /**
   * Sizes every component from the current screen size and full-screen state, and records that
   * size for paint's change check. The body also subtracts the info bar when it is visible; the
   * two menus only get an upper bound here, and openMenu or setSubMenuOpen fits them to their
   * content.
   */
  public void relayout() {
    lastWidth = getWidth();
    lastHeight = getHeight();
    
    header.setSize(getWidth(), getHeight());
    titleOverride.setSize(getWidth(), getHeight());    
    infoBar.resize(getWidth(), infoBar.getBarHeight());    
    // Example: height 320, header 24, soft key bar 30 in full screen and info bar 20 when shown
    // gives a body 246 pixels high.
    body.resize(getWidth(), getHeight() - header.getContentHeight() - (fullScreen ? softKeys.getContentHeight() : 0) - (infoBarVisible ? infoBar.height : 0));
    optionsMenu.resize(getWidth() * 1, getHeight() - header.getContentHeight() - (fullScreen ? softKeys.getContentHeight() : 0));
    editMenu.resize(getWidth() * 1, getHeight() - header.getContentHeight() - (fullScreen ? softKeys.getContentHeight() : 0));    
    softKeys.resize(getWidth(), getHeight());  
  }
  
  /**
   * Only the info bar's height feeds into the body size, so only a resize of that item calls for a
   * new layout.
   */
  public void itemResized(SelectableItem item, int value)
  {
    if (item == infoBar) {
      relayout();
    }
  }
  
    /**
     * Opens or closes with the alignment used last time.
     */
    public final void toggleMenu(boolean value) {
        openMenu(value, menuAlign);
    }
  
    /**
     * Opening fits optionsMenu to its content within the space under the header, saves the current
     * soft keys and puts Select and Cancel in their place. Closing puts back what was saved. The
     * saved pair is whatever the slots held at the moment of opening.
     */
    public final void openMenu(boolean value, int alignment) {    
        if (value) {
          menuWidth = Math.min(getWidth() * 1, optionsMenu.getContentWidth());
          menuHeight = Math.min(getHeight() - (fullScreen ? softKeys.getContentHeight() : 0) - header.getContentHeight(), optionsMenu.getContentHeight());
          
          // The size is worked out, applied, then worked out again from the content size the menu
          // reports after that resize, and applied a second time; the final size therefore
          // reflects any change the first resize made to the content.
          optionsMenu.resize(menuWidth, menuHeight);
          
          menuHeight = Math.min(getHeight() - (fullScreen ? softKeys.getContentHeight() : 0) - header.getContentHeight(), optionsMenu.getContentHeight());
          menuWidth = Math.min(getWidth() * 1, optionsMenu.getContentWidth());
          
          optionsMenu.resize(menuWidth, menuHeight);
                    
          // Must be read before the setCommand calls below, or Select and Cancel would be saved in
          // place of the screen's own soft keys.
          leftSoftKeyId = softKeys.getValue(SOFTKEY_LEFT);
          rightSoftKeyId = softKeys.getValue(SOFTKEY_RIGHT);
          leftCommand = softKeys.getCommand(SOFTKEY_LEFT);
          rightCommand = softKeys.getCommand(SOFTKEY_RIGHT);
          
          // Settings.swapButtons exchanges the SCREEN and CANCEL types of Select and Cancel.
          Command select = new Command(Strings.get(5), Settings.swapButtons ? Command.CANCEL : Command.SCREEN, 0);
          Command cancel = new Command(Strings.get(4), Settings.swapButtons ? Command.SCREEN : Command.CANCEL, 0);
          
          softKeys.setCommand(SOFTKEY_LEFT, COMMAND_SELECT, select);
          softKeys.setCommand(SOFTKEY_RIGHT, COMMAND_BACK, cancel);
          
          // Outside full screen the soft keys appear as platform commands, so those are swapped
          // too; in full screen the SoftKeyBar draws the new commands itself.
          if (fullScreen == false) {          
            removeCommandFromBoth(leftCommand);
            removeCommandFromBoth(rightCommand);
            addCommandToBoth(select);
            addCommandToBoth(cancel);
          }
          
          optionsMenu.selectItem(0);        
          menuOpen = true;
        } else {          
          if (fullScreen == false) {          
            removeCommandFromBoth(softKeys.getCommand(SOFTKEY_LEFT));
            removeCommandFromBoth(softKeys.getCommand(SOFTKEY_RIGHT));
            
            if (leftCommand != null) {
                addCommandToBoth(leftCommand);
            }
            
            if (rightCommand != null) {
                addCommandToBoth(rightCommand);
            }
          }
          
          // The slots get their saved ids and commands back, so commandAction again dispatches the
          // screen's own actions.
          softKeys.setCommand(SOFTKEY_LEFT, leftSoftKeyId, leftCommand);
          softKeys.setCommand(SOFTKEY_RIGHT, rightSoftKeyId, rightCommand);
            
            menuOpen = false;
            subMenuOpen = false;
        }
        
        // The alignment is stored both when opening and when closing, so toggleMenu later opens
        // the menu on the same edge.
        menuAlign = alignment;
        refresh();
    }
    
    /**
     * Opens editMenu only while the main menu is open, fitting it in the same two-pass way as
     * openMenu; any other call just marks the submenu closed.
     */
    public final void setSubMenuOpen(boolean value) {
        if (menuOpen && value) {
            subMenuWidth = Math.min(getWidth() * 1, editMenu.getContentWidth());
            subMenuHeight = Math.min(getHeight() - (fullScreen ? softKeys.getContentHeight() : 0) - header.getContentHeight(), editMenu.getContentHeight());
            
            editMenu.resize(subMenuWidth, subMenuHeight);
            
            subMenuWidth = Math.min(getWidth() * 1, editMenu.getContentWidth());
            subMenuHeight = Math.min(getHeight() - (fullScreen ? softKeys.getContentHeight() : 0) - header.getContentHeight(), editMenu.getContentHeight());
            
            editMenu.resize(subMenuWidth, subMenuHeight);
            
            editMenu.selectItem(0);
            subMenuOpen = true;
        } else {
            subMenuOpen = false;
        }
        
        refresh();
    }
    
    /**
     * Central action dispatcher fed by commandAction, the menus and the dialogs; menu items hand
     * in the id from getIndex, and dialogs hand in their *_CHOSEN id.
     */
    public void onCommand(int action) {    
        if (action == COMMAND_SELECT) {
            // Select acts on the submenu when it is open, otherwise on the options menu.
            MenuBar activeMenu = subMenuOpen ? editMenu : optionsMenu;
            
            int index = activeMenu.getSelectedIndex2();
            
            if (index >= 0) {
                KeyItem item = (KeyItem)activeMenu.getItem(index);
                
                // An item that does not expand closes the menu first, restoring the screen's soft
                // keys before its action runs; an expandable item leaves the menu open.
                if (item.isExpandable() == false) {
                    toggleMenu(false);
                }
                     
                int itemAction = item.getIndex();
                 
                // The guard stops an item whose id is COMMAND_SELECT from calling this same branch
                // again without end.
                if (action != itemAction) {
                    onCommand(itemAction); // run the chosen item's action
                }
            }
        } else if (action == COMMAND_BACK) {
            toggleMenu(false);
        } else if (action == COMMAND_INPUT_METHOD) {
            // The list shows the keymap names and reports a choice as COMMAND_INPUT_METHOD_CHOSEN;
            // it is told to return to this screen's displayable.
            textInputDialog = new LanguageList(getDisplay(), Keymaps.getNames(), this, COMMAND_INPUT_METHOD_CHOSEN);
            textInputDialog.setNextDisplayable(getDisplayable());
        } else if (action == COMMAND_INPUT_METHOD_CHOSEN) {
            // The null check makes a CHOSEN call with no open dialog do nothing. Only a non-empty
            // choice brings this screen back and changes the keymap, and that happens only when
            // the selected body item is an InputTextField; the dialog reference is dropped either
            // way.
            if (textInputDialog != null) {
                String selection = textInputDialog.getSelectedTitle();
                
                if (selection.length() > 0) {
                    resumeDisplay();
                    
                    TextEditable activeBox = getActiveEditor();
                    
                    if (activeBox instanceof InputTextField) {
                        InputTextField field = (InputTextField)activeBox;
                        field.setKeymapName(selection);
                    }
                }
                
                textInputDialog = null;
            }
        } else if (action == COMMAND_INSERT_CHAR) {
            insertDialog = new InsertPrompt(getDisplay(), Strings.get(343), this, COMMAND_INSERT_CHAR_CHOSEN);
            insertDialog.setNextDisplayable(getDisplayable());
        } else if (action == COMMAND_INSERT_CHAR_CHOSEN) {
            if (insertDialog != null) {
                String selection = insertDialog.getSelectedText();
                
                // The chosen text is inserted at the caret of the active editor, if any; an empty
                // selection inserts nothing.
                if (selection.length() > 0) {
                    resumeDisplay();
                    
                    TextEditable activeBox = getActiveEditor();
                    
                    if (activeBox != null) {
                        int position = activeBox.getCaretPosition();
                        activeBox.insert(selection, position);
                    }
                }
                
                insertDialog = null;
            }
        }
    }  
  
  /**
   * Platform commands are matched by identity against the two soft key slots and turned into their
   * stored action ids; any other command is ignored.
   */
  public void commandAction(Command c, Displayable d) {    
    if (c == softKeys.getCommand(SOFTKEY_LEFT)) {
      onCommand(softKeys.getValue(SOFTKEY_LEFT));
    } else if (c == softKeys.getCommand(SOFTKEY_RIGHT)) {
      onCommand(softKeys.getValue(SOFTKEY_RIGHT));
    }
  }
    
    /**
     * OK and SCREEN commands go to the left slot and every other type to the right slot, replacing
     * what was there. The Command label comes from Strings.get(resource).
     */
    public final void addSoftKeyCommand(int id, int resource, int type) {
        
        Command c = new Command(Strings.get(resource), type, 0);
        
        if (type == Command.OK || type == Command.SCREEN) {
            if (fullScreen == false) {
                removeCommandFromBoth(softKeys.getCommand(SOFTKEY_LEFT));
                addCommandToBoth(c);
            }
                
            softKeys.setCommand(SOFTKEY_LEFT, id, c);                
        } else {
            if (fullScreen == false) {
                removeCommandFromBoth(softKeys.getCommand(SOFTKEY_RIGHT));
                addCommandToBoth(c);
            }
                
            softKeys.setCommand(SOFTKEY_RIGHT, id, c);
        }
    }
    
    /**
     * Clears whichever slot holds this id, the left one first; a slot's id becomes 0 and its
     * command null. An id in neither slot changes nothing.
     */
    public final void removeSoftKeyCommand(int id) {
        if (softKeys.getValue(SOFTKEY_LEFT) == id) { 
            if (fullScreen == false) {
                removeCommandFromBoth(softKeys.getCommand(SOFTKEY_LEFT));
            }
                
            softKeys.setCommand(SOFTKEY_LEFT, 0, null);                
        } else if (softKeys.getValue(SOFTKEY_RIGHT) == id) {
            if (fullScreen == false) {
                removeCommandFromBoth(softKeys.getCommand(SOFTKEY_RIGHT));
            }
                
            softKeys.setCommand(SOFTKEY_RIGHT, 0, null);
        }
    }
    
    /**
     * When another Displayable is shown, the same Command object goes on both, so commandAction's
     * identity check works whichever one raised it.
     */
    private void addCommandToBoth(Command c)
    {
        if (this.wrappedDisplayable == null || this.wrappedDisplayable == this) {
            super.addCommand(c);
        }
        else {
            super.addCommand(c);
            this.wrappedDisplayable.addCommand(c);
        }
    }
    
    private void removeCommandFromBoth(Command c)
    {
        // An empty soft key slot has no command; MIDP ignores removeCommand(null), MicroEmulator throws.
        if (c == null) {
            return;
        }
        if (this.wrappedDisplayable == null || this.wrappedDisplayable == this) {
            super.removeCommand(c);
        }
        else {
            super.removeCommand(c);
            this.wrappedDisplayable.removeCommand(c);
        }
    }

    /**
     * True when either soft key slot currently carries this action id.
     */
    public final boolean isSoftKeyCommand(int action) {
        if (softKeys.getValue(SOFTKEY_LEFT) == action) {
            return true;
        } else if (softKeys.getValue(SOFTKEY_RIGHT) == action) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Shows nextDisplayable as is; unlike setNextDisplayable it neither lays out again nor shows
     * this screen.
     */
    protected final void showPending() {
        display.setCurrent(nextDisplayable);    
    }

    /**
     * Routes a pointer event by menu state. Menu hit tests repeat paint's placement, so the two
     * must stay in step. Inside an open menu, coordinates are made local to it; outside the menu,
     * taps on the soft key bar area are passed on in full screen, and anywhere else the submenu or
     * the whole menu is closed.
     */
    protected void handlePointer(int type, int x, int y) {
        if (menuOpen && subMenuOpen) {
            int menuX = 0;
            int menuY = 0;
            
            if (menuAlign == MENU_ALIGN_RIGHT) {
                menuX = Math.max(0, getWidth() - menuWidth - subMenuWidth);
                menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);
                menuY -= subMenuHeight;
            } else if (menuAlign == MENU_ALIGN_LEFT) {
                menuX = Math.min(menuWidth, getWidth() - subMenuWidth - 1);
                menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);
                menuY -= subMenuHeight;
            }
            
            if (x >= menuX && x < menuX + subMenuWidth && y >= menuY && y < menuY + subMenuHeight) {
                if (type == POINTER_PRESSED) {
                    editMenu.onPress(x - menuX, y - menuY);
                    
                    if (fullScreen) {
                        // The soft key bar gets every event in full screen, with y measured from
                        // its top edge; here that value is negative, since the point lies above
                        // the bar.
                        softKeys.onPress(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_DRAGGED) {
                    editMenu.onDrag(x - menuX, y - menuY);
                    
                    if (fullScreen) {
                        softKeys.onDrag(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_RELEASED) {
                    editMenu.onRelease(x - menuX, y - menuY);
                    
                    if (fullScreen) {
                        softKeys.onRelease(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                }
            } else if (y > getHeight() - softKeys.getContentHeight()) {
                if (type == POINTER_PRESSED) {                    
                    if (fullScreen) {
                        softKeys.onPress(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_DRAGGED) {
                    if (fullScreen) {
                        softKeys.onDrag(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_RELEASED) {
                    if (fullScreen) {
                        softKeys.onRelease(x, y - (getHeight() - softKeys.getContentHeight()));                    
                    }
                }
            } else {
                setSubMenuOpen(false);
            }
        } else if (menuOpen) {
            int menuX = 0;
            int menuY = 0;
            
            if (menuAlign == MENU_ALIGN_RIGHT) {
                menuX = getWidth() - menuWidth;
                menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);
                menuY -= menuHeight;
            } else if (menuAlign == MENU_ALIGN_LEFT) {
                menuX = 0;
                menuY = getHeight() - (fullScreen ? softKeys.getContentHeight() : 0);
                menuY -= menuHeight;
            }
            
            if (x >= menuX && x < menuX + menuWidth && y >= menuY && y < menuY + menuHeight) {
                if (type == POINTER_PRESSED) {
                    optionsMenu.onPress(x - menuX, y - menuY);
                    
                    if (fullScreen) {
                        softKeys.onPress(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_DRAGGED) {
                    optionsMenu.onDrag(x - menuX, y - menuY);
                    
                    if (fullScreen) {
                        softKeys.onDrag(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_RELEASED) {
                    optionsMenu.onRelease(x - menuX, y - menuY);
                    
                    if (fullScreen) {
                        softKeys.onRelease(x, y - (getHeight() - softKeys.getContentHeight()));                    
                    }
                }
            } else if (y > getHeight() - softKeys.getContentHeight()) {
                if (type == POINTER_PRESSED) {                    
                    if (fullScreen) {
                        softKeys.onPress(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_DRAGGED) {
                    if (fullScreen) {
                        softKeys.onDrag(x, y - (getHeight() - softKeys.getContentHeight()));
                    }
                } else if (type == POINTER_RELEASED) {
                    if (fullScreen) {
                        softKeys.onRelease(x, y - (getHeight() - softKeys.getContentHeight()));                    
                    }
                }
            } else {
                toggleMenu(false);
            }
        } else {
            // With no menu open, every visible part gets the event with y moved into its own
            // coordinate space, and each part decides whether the point hits it. The header only
            // takes part when no override title is shown.
            if (type == POINTER_PRESSED) {
                if (titleOverride.getText().length() == 0) {
                    header.onPress(x, y);
                }
                
                if (infoBarVisible) {
                    infoBar.onPress(x, y - header.getContentHeight());
                }
                
                body.onPress(x, y - header.getContentHeight() - (infoBarVisible ? infoBar.height : 0));
                
                if (fullScreen) {
                    softKeys.onPress(x, y - (getHeight() - softKeys.getContentHeight()));
                }
            } else if (type == POINTER_DRAGGED) {
                if (titleOverride.getText().length() == 0) {
                    header.onDrag(x, y);
                }
                
                if (infoBarVisible) {
                    infoBar.onDrag(x, y - header.getContentHeight());
                }
                
                body.onDrag(x, y - header.getContentHeight() - (infoBarVisible ? infoBar.height : 0));
                
                if (fullScreen) {
                    softKeys.onDrag(x, y - (getHeight() - softKeys.getContentHeight()));
                }
            } else if (type == POINTER_RELEASED) {
                if (titleOverride.getText().length() == 0) {
                    header.onRelease(x, y);
                }
                
                if (infoBarVisible) {
                    infoBar.onRelease(x, y - header.getContentHeight());
                }
                
                body.onRelease(x, y - header.getContentHeight() - (infoBarVisible ? infoBar.height : 0));
                
                if (fullScreen) {
                    softKeys.onRelease(x, y - (getHeight() - softKeys.getContentHeight()));                    
                }
            }
        }
    }
  
  /**
   * Each pointer callback repaints after dispatching, since any component may have changed.
   */
  protected void pointerPressed(int x, int y) {
    handlePointer(POINTER_PRESSED, x, y);
    refresh();
  }
  
  protected void pointerDragged(int x, int y) {
    handlePointer(POINTER_DRAGGED, x, y);
    refresh();
}
    
    protected void pointerReleased(int x, int y) {
        handlePointer(POINTER_RELEASED, x, y);
        refresh();
    }

    /**
     * Event type tags for handleKey and handlePointer; each value is distinct, so both dispatchers
     * can branch on the same parameter.
     */
    private static final int KEY_RELEASED = 8;
    private static final int KEY_REPEATED = 7;
    private static final int KEY_PRESSED = 6;
    private static final int POINTER_PRESSED = 9;
    private static final int POINTER_DRAGGED = 10;
    private static final int POINTER_RELEASED = 11;

    /**
     * Turns the raw code into an internal code, applies keypad navigation, then sends the event to
     * the submenu, the menu or the normal components. Press, repeat and release go to onKey,
     * onKeyEvent and onIdle respectively.
     */
    protected void handleKey(int type, int keyCode) {        
        int code = mapKeyCode(keyCode, this, Talk.platformCode);
                
        // Back is handled before any menu check, so it fires the right soft key's action even
        // while a menu is open.
        if (code == KEY_BACK) {
            onBackPressed();
            return;
        }
        
        // keypad navigation: digit keys act as directions
        if (Settings.keypadNavigation && code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            if (keyCode == Canvas.KEY_NUM2) {
                code = Canvas.UP;
            } else if (keyCode == Canvas.KEY_NUM8) {
                code = Canvas.DOWN;
            } else if (keyCode == Canvas.KEY_NUM4) {
                code = Canvas.LEFT;
            } else if (keyCode == Canvas.KEY_NUM6) {
                code = Canvas.RIGHT;
            } else if (keyCode == Canvas.KEY_NUM5) {
                code = Canvas.FIRE;
            } else {
                return;
            }
        }
        
        if (menuOpen && subMenuOpen) {
            if (type == KEY_PRESSED) {                
                // Left closes only the submenu, so the main menu stays open with its selection.
                if (code == Canvas.LEFT) { // left closes the submenu
                    setSubMenuOpen(false);
                    return;
                }
                
                editMenu.onKey(code);
                
                if (fullScreen) {
                    softKeys.onKey(code);
                }
            } else if (type == KEY_REPEATED) {
                editMenu.onKeyEvent(code);
                
                if (fullScreen) {
                    softKeys.onKeyEvent(code);
                }
            } else if (type == KEY_RELEASED) {                
                editMenu.onIdle(code);
                
                if (fullScreen) {
                    softKeys.onIdle(code);
                }
            }
        } else if (menuOpen) {
            if (type == KEY_PRESSED) {                
                optionsMenu.onKey(code);
                
                if (fullScreen) {
                    softKeys.onKey(code);
                }
            } else if (type == KEY_REPEATED) {
                optionsMenu.onKeyEvent(code);
                
                if (fullScreen) {
                    softKeys.onKeyEvent(code);
                }
            } else if (type == KEY_RELEASED) {                
                optionsMenu.onIdle(code);
                
                if (fullScreen) {
                    softKeys.onIdle(code);
                }
            }
        } else {
            if (type == KEY_PRESSED) {
                // Left and right go to the tab bar only when the caret cannot move that way. With
                // text "abc" and the caret at 3, Right switches tabs while Left still moves the
                // caret. The body gets the key in every case.
                if ((code == Canvas.LEFT || code == Canvas.RIGHT) && canMoveCaret(code) == false) {
                    infoBar.onKey(code);
                }
                
                body.onKey(code);
                
                if (fullScreen) {
                    softKeys.onKey(code);
                }
            } else if (type == KEY_REPEATED) {
                if ((code == Canvas.LEFT || code == Canvas.RIGHT) && canMoveCaret(code) == false) {
                    infoBar.onKeyEvent(code);
                }
                
                body.onKeyEvent(code);
                
                if (fullScreen) {
                    softKeys.onKeyEvent(code);
                }
            } else if (type == KEY_RELEASED) {
                if ((code == Canvas.LEFT || code == Canvas.RIGHT) && canMoveCaret(code) == false) {                    
                    infoBar.onIdle(code);
                }
                
                body.onIdle(code);
                
                if (fullScreen) {
                    softKeys.onIdle(code);
                }
            }
        }
    }
    
    protected void keyPressed(int code) {
        lastKeyTime = System.currentTimeMillis();
        
        handleKey(KEY_PRESSED, code);
        refresh();
    }
    
    /**
     * A repeat is only handled more than 100 ms after the last handled key: after a press at 0 ms,
     * a repeat at 80 ms is dropped and one at 120 ms is handled and restarts the interval.
     */
    protected void keyRepeated(int code) {
        // ignore repeats that arrive too quickly
        if (System.currentTimeMillis() - lastKeyTime > 100) {
            lastKeyTime = System.currentTimeMillis();
            
            handleKey(KEY_REPEATED, code);
            refresh();
        }
    }
    
    /**
     * A release dispatches but does not repaint.
     */
    protected void keyReleased(int code) {
        handleKey(KEY_RELEASED, code);
    }

    public final void setHeaderTitle(String title) {
        header.setText(title);
        refresh();
    }
    
    // Screens set their title through Displayable.setTitle; the drawn header shows it.
    public void setTitle(String title) {
        setHeaderTitle(title);
    }
    
    public final void setTitleWithImage(String title, Image icon) {
        header.setText(title);
        header.setImage(icon);
        refresh();
    }
    
    public final String getOverrideTitle() {
        return titleOverride.getText();
    }
    
    /**
     * Any non-empty text makes paint show this bar in place of the header and makes handlePointer
     * skip the header; an empty string brings the header back.
     */
    public final void setOverrideTitle(String title) {
        titleOverride.setText(title);
        refresh();
    }
    
    public final void setFooterText(String text) {
        footerOverride.setText(text);
        refresh();
    }
    
    /**
     * Reads the current font size settings again into every component, then lays out again because
     * bar heights depend on the fonts.
     */
    public void refreshTheme() {
        font = Talk.getFont(Settings.defaultFontSize);
      
        header.setFont(Talk.getFont(Settings.defaultFontSize));
        titleOverride.setFont(Talk.getFont(Settings.defaultFontSize));
        softKeys.setFont(Talk.getFont(Settings.defaultFontSize));
        
        optionsMenu.setFont(Talk.getFont(Settings.menuFontSize));
        editMenu.setFont(Talk.getFont(Settings.menuFontSize));
        
        infoBar.setFont(Talk.getFont(Settings.defaultFontSize));
        body.setFont(Talk.getFont(Settings.defaultFontSize));
                
        relayout();
    }
    
    public final Font getFont() {
        return font;
    }
    
    /**
     * Bold version of the current font, same face and size.
     */
    public final Font getTitleFont() {
        return Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }
  
    public final Font getSmallFont() {
        return Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
    }
    
    /**
     * The spacing is passed on to the body's setAlignment.
     */
    public final void setBodySpacing(int spacing) {
        body.setAlignment(spacing);
    }
        
    public final int getSelectionColor() {
        return selectionColor;
    }

    public final int getBackgroundColor() {
        return bgColor;
    }
    
    public final int getSelectedTextColor() {
        return selectedTextColor;
    }
    
    public final int getTextColor() {
        return textColor;
    }
    
    public final int getBorderColor() {
        return borderColor;
    }
    
    public final int getHighlightColor() {
        return highlightColor;
    }

    public final int getTextHighlightColor() {
        return textHighlightColor;
    }

    /**
     * The bounds are passed straight on as the body's insets.
     */
    public final void setBodyBounds(int x, int y, int width, int height) {
        body.setInsets(x, y, width, height);
    }

    /**
     * Items are given the body as owner before they are inserted, so one that belonged to another
     * container is moved over.
     */
    public final void insertBodyItem(int index, SelectableItem item) {
        if (item.getOwner() != body) {
            item.setOwner(body);
        }
        
        body.insertItem(index, item);
    }
    
    public final int addBodyItem(SelectableItem item) {
        if (item.getOwner() != body) {
            item.setOwner(body);
        }
        
        // Returns whatever appendItem returns for the new item.
        return body.appendItem(item);
    }
    
    public void removeBodyItem(int index) {
        body.removeItem(index);
    }
    
    public void clearBody() {
        body.clear();
    }

    public final SelectableItem getBodyItem(int index) {
        return body.getItem(index);
    }
    
    public final int getBodyItemCount() {
        return body.getItemCount2();
    }
    
    public final void setBodyIndex(int index) {
        body.selectItem(index);
    }

    public final int getBodyIndex() {
        return body.getSelectedIndex2();
    }
    
    /**
     * getWidth2 returns the height and getHeight2 the width.
     */
    public final int getWidth2() {
        return getHeight();
    }
    
    public final int getHeight2() {
        return getWidth();
    }
    
    public final Display getDisplay() {        
        return display;
    }
    
    /**
     * Resolves a raw key code by trying, in order: the key name, the swapped soft keys for
     * platform 12, lists of known soft key, select and clear codes, enter and back, character
     * codes of 32 and above, and finally the game action for codes still unmatched. The order
     * matters: 57345 and 57346 are above 32 and would otherwise come back as character codes.
     */
    protected static int mapKeyCode(int code, Canvas c, int platform) {
        int action = 0;
        
        // Either lookup may reject an unknown code; the action then stays 0 and the name becomes
        // empty, so the later checks fall through to the numeric lists.
        try {
            action = c.getGameAction(code);
        } catch (java.lang.IllegalArgumentException e) {
            
        }
            
        String name = null;
        
        try {
            name = c.getKeyName(code);
        } catch (java.lang.IllegalArgumentException e) {
            
        }
        
        if (name == null) {
            name = "";
        }
        
        name = name.toLowerCase();
        
        // Names are compared in lower case, so name matching ignores how the device capitalises
        // them.
        if (name.equals("soft1") || name.equals("soft 1") || name.equals("soft_1") || 
            name.equals("softkey 1") || name.startsWith("left soft")) {
            return LEFT_SOFT_KEY;
        } else if (name.equals("soft2") || name.equals("soft 2") || name.equals("soft_2") || 
            name.equals("softkey 4") || name.startsWith("right soft")) {
            return RIGHT_SOFT_KEY;
        } else if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start")) {
            return Canvas.FIRE;
        } else if (name.equals("up") || name.equals("navi-up") || name.equals("up arrow")) {
            return Canvas.UP;
        } else if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow")) {
            return Canvas.DOWN;
        } else if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow") || name.equals("sideup")) {
            return Canvas.LEFT;
        } else if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow") || name.equals("sidedown")) {
            return Canvas.RIGHT;
        } else if (name.equals("clear")) {
            return KEY_CLEAR;
        } else if (name.equals("back") || name.equals("escape")) {
            return KEY_BACK;
        } else if (name.equals("enter")) {
            return KEY_ENTER;
        }
        
        // soft keys are swapped on platform 12
        if (code == -7 && platform == 12) {
            return LEFT_SOFT_KEY;
        } else if (code == -6 && platform == 12) {
            return RIGHT_SOFT_KEY;
        }
        
        // soft key codes
        if (code == -6 || code == -21 || code == 21 || code == -202 || code == 57345) {
            return LEFT_SOFT_KEY;
        } else if (code == -7 || code == -22 || code == 22 || code == -203 || code == 57346) {
            return RIGHT_SOFT_KEY;
        }
        
        // select key codes
        if (code == -5 || code == -10 || code == -20 || code == 20 || code == 23 || code == -14 || code == -26 || code == -200) {
            return Canvas.FIRE;
        }
        
        // clear key codes
        if (code == -8 || code == 8 || code == -16 || code == -19 || code == -204) {
            return KEY_CLEAR;
        }    
               
        // standard conversion types
        if (code == 10 || code == 13) {
            return KEY_ENTER;
        } else if (code == KEY_BACK) {
            return KEY_BACK;
        } else if (code == -50 && platform == 0) {
            return -50;
        }
        
        // ASCII codes
        if (code >= 32) {
            return code;
        }
                    
        // use game actions if necessary
        if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN || action == Canvas.FIRE) {
            return action;
        }
        
        return code;
    }
    
    public void selectionChanged(FormHost fh) {
            
    }

    /**
     * Lays out again only on a real change, because the body height depends on whether the bar is
     * shown.
     */
    public final void setInfoBarVisible(boolean value) {
        if (infoBarVisible != value) {
            infoBarVisible = value;
            relayout();
        }
    }

    public final boolean isInfoBarVisible() {
        return infoBarVisible; 
    }

    public final void fillOptionsMenu() {
        populateMenu(optionsMenu);
    }
    
    /**
     * Rebuilds the menu from scratch: an input-method item only when the active editor is an
     * InputTextField whose input mode is not 1, then an insert-character item in every case. The
     * numbers 357 and 343 are string resource ids.
     */
    public void populateMenu(MenuBar menu) {
        menu.clear();
        
        TextEditable editBox = getActiveEditor();
    
        if (editBox instanceof InputTextField) {
            final InputTextField inputField = (InputTextField)editBox;
            
            if (inputField.getInputMode() != 1) {
                menu.addItemByIdWithValue(COMMAND_INPUT_METHOD, 357, '1');
            }
        }
        
        menu.addItemByIdWithValue(COMMAND_INSERT_CHAR, 343, '2');    
    }
    
    /**
     * Fills optionsMenu, not editMenu, and opens it against the left edge.
     */
    public final void openEditMenu() {
        fillOptionsMenu();
        openMenu(true, MENU_ALIGN_LEFT);
    }
    
    /**
     * The selected body item when it implements TextEditable; null when nothing is selected or the
     * item is of another kind.
     */
    public TextEditable getActiveEditor() {
        TextEditable editBox = null;
        
        int index = body.getSelectedIndex2();
            
        if (index >= 0) {
            SelectableItem item = body.getItem(index);

            if (item instanceof TextEditable) {
                editBox = (TextEditable)item;
            }
        }
        
        return editBox;
    }

    /**
     * True when the active editor's caret can still move in the given direction: Right needs a
     * position before the end of the text, Left a position above 0. With Settings.input equal to 1
     * or inline T9 input on it always returns false, so Left and Right always go to the tab bar.
     */
    public final boolean canMoveCaret(int code) {
        TextEditable editBox = getActiveEditor();

        if (editBox != null && Settings.input != 1 && Settings.inlineT9Input == false) {
            int position = editBox.getCaretPosition();
            
            if (position >= 0 && position < editBox.getString().length() && code == Canvas.RIGHT) {
                return true;
            } else if (position > 0 && code == Canvas.LEFT) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does what pressing the right soft key would do.
     */
    public void onBackPressed() {
        softKeys.fireAction(SOFTKEY_RIGHT);
    }

    public void resumeDisplay() {
        display.setCurrent(getDisplayable());
    }

    /**
     * Lays out again before showing so the layout fits the displayable that becomes current.
     */
    public void setNextDisplayable(Displayable d) {    
        this.nextDisplayable = d;
        relayout();    

        display.setCurrent(getDisplayable());
    }

    /**
     * Sizes come from the shown Displayable when one is wrapped, so the layout matches what is
     * really on screen.
     */
    public int getWidth() {
        if (wrappedDisplayable == null || wrappedDisplayable == this) {
            return super.getWidth();
        } else {
            return this.wrappedDisplayable.getWidth();
        }
    }

    public int getHeight() {
        if (wrappedDisplayable == null || wrappedDisplayable == this) {
            return super.getHeight();
        } else {
            return this.wrappedDisplayable.getHeight();
        }
    }

    public void refresh() {
        super.repaint();
    }
    
    /**
     * Falls back to this canvas when no wrapper is set.
     */
    public final Displayable getDisplayable() {
        return wrappedDisplayable == null ? this : wrappedDisplayable;
    }
    
    /**
     * Any running timer is stopped first, so only one timer ever toggles the cursor.
     */
    public final void startBlink() {
        stopBlink();

        blinkTimer = new Timer();
        // The first toggle comes after 500 ms and then every 500 ms. 1111 is the id that onTimer
        // reacts to.
        blinkTimer.schedule(new DelayedTask(this, 1111), 500, 500);
    }
    
    /**
     * Cancel failures are ignored; the timer is dropped and the cursor reset to hidden either way,
     * so a stopped blink never leaves the caret drawn.
     */
    public final void stopBlink() {
        if (blinkTimer != null) {
            try {
                blinkTimer.cancel();
            } catch (Throwable t) {
                
            }
            
            blinkTimer = null;
            cursorOn = false;
        }
    }

    // toggles the cursor on each blink timer tick
    public void onTimer(int action) {
        if (action == 1111) {
            cursorOn = !cursorOn;
            refresh();
        }
    }

    /**
     * The blink starts only when the screen becomes visible with blinking enabled, and stops
     * whenever it is hidden.
     */
    protected void showNotify() {
        if (blinkEnabled)
            startBlink();
    }

    protected void hideNotify() {
        stopBlink();
    }
    
    /**
     * Does not start or stop the timer itself; a change takes effect at the next showNotify or
     * hideNotify.
     */
    public final void setBlinkEnabled(boolean value) {
        blinkEnabled = value;
    }
    
    /**
     * The caret shows only in the on phase of an enabled blink; with blinking disabled it is
     * reported hidden.
     */
    public final boolean isCursorVisible() {
        if (blinkEnabled && cursorOn) {
            return true;
        }
        
        return false;
    }
}
