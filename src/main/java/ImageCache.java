/*
 * Lazily fills a static table of 56 icons indexed by image id. The first getImage call runs
 * loadImages, which cuts square tiles from three sprite sheets and loads a few single files. Other
 * slots are loaded one at a time by loadImage, and only while Settings.additionalImages is set. A
 * failure during the bulk load is logged, and every slot not yet filled stays null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class ImageCache {

    /**
     * Null until the first getImage call. A slot that stays null makes getImage return null.
     */
    private static Image[] images;

    private static void loadImages() {
        // The array length fixes the valid ids at 0 to 55.
        images = new Image[56];
        try {
            Image src = null;
            
            /* Status icons */
            
            src = AppUtils.loadImage("/status.png");
            // The status sheet is a vertical strip of squares whose side equals the sheet width.
            // Tile k starts at y = k * width, so with a 16-pixel-wide sheet, tile 3 starts at y
            // 48.
            images[0] = Image.createImage(src, 0, 0 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[1] = Image.createImage(src, 0, 1 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[2] = Image.createImage(src, 0, 2 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[3] = Image.createImage(src, 0, 3 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[4] = Image.createImage(src, 0, 4 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[5] = Image.createImage(src, 0, 5 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            
            /* Contact icons */
            
            src = AppUtils.loadImage("/contacts.png");
            // Same vertical layout, but the tiles map to slots out of order. Tile 0 goes to slot
            // 38 and tile 7 to slot 31.
            images[38] = Image.createImage(src, 0, 0 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[18] = Image.createImage(src, 0, 1 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[19] = Image.createImage(src, 0, 2 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[20] = Image.createImage(src, 0, 3 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[21] = Image.createImage(src, 0, 4 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[22] = Image.createImage(src, 0, 5 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[23] = Image.createImage(src, 0, 6 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[31] = Image.createImage(src, 0, 7 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[25] = Image.createImage(src, 0, 8 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            images[26] = Image.createImage(src, 0, 9 * src.getWidth(), src.getWidth(), src.getWidth(), 0);
            
            /* Hotkey icons */
            
            String imageFile = (Font.getFont(0, 0, 8).getHeight() > 20)? "/hotkeys_big.png": "/hotkeys_small.png";
            src = AppUtils.loadImage(imageFile);
            // The hotkey sheet is a horizontal strip whose square side equals the sheet height.
            // Tile k starts at x = k * height, so with a height of 12, tile 5 starts at x 60.
            images[6] = Image.createImage(src, 0 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[7] = Image.createImage(src, 1 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[8] = Image.createImage(src, 2 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[9] = Image.createImage(src, 3 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[10] = Image.createImage(src, 4 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[11] = Image.createImage(src, 5 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[12] = Image.createImage(src, 6 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[13] = Image.createImage(src, 7 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[14] = Image.createImage(src, 8 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[15] = Image.createImage(src, 9 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[16] = Image.createImage(src, 10 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            images[17] = Image.createImage(src, 11 * src.getHeight(), 0, src.getHeight(), src.getHeight(), 0);
            
            /* Other icons */
            
            images[32] = AppUtils.loadImage("/ball.png");
            images[28] = AppUtils.loadImage("/left.png");
            images[27] = AppUtils.loadImage("/right.png");
            images[29] = AppUtils.loadImage("/down.png");
            
            /* Checkbox icons */
            
            images[35] = AppUtils.loadImage("/checkbox1.png");
            images[36] = AppUtils.loadImage("/checkbox2.png");
        } catch (Throwable e) {
            AppUtils.logError(e, "Images::init");
        }
    }
    
    /**
     * Loads one extra icon from its own file. Ids without a case return and leave the slot as it
     * is. Slot 31 is normally filled from the contact sheet, so its case only runs if that slot is
     * still empty.
     */
    private static void loadImage(int image) {
        String name;

        switch (image) {
            case 30:
                name = "/chat.png";
                break;
            case 31:
            	name = "/calling1.png";
                break;
           case 33:
                name = "/keyboard.png";
            	break;
            case 34:
                name = "/search.png";
            	break;
            case 37:
                name = "/filetransfer.png";
                break;
            case 39:
                name = "/talko.png";
                break;
            case 40:
                name = "/calling1.png";
                break;
            case 41:
                name = "/calling2.png";
                break;
            case 42:
                name = "/calling3.png";
                break;
            case 43:
                name = "/calling4.png";
                break;
            case 44:
                name = "/remove.png";
                break;
            case 45:
                name = "/invite.png";
                break;
            case 46:
                name = "/sms1.png";
                break;
            case 47:
                name = "/sms3.png";
                break;
            case 48:
                name = "/sms5.png";
                break;
            case 49:
                name = "/rocket-2-1.png";
                break;
            case 50:
                name = "/rocket-2-2.png";
                break;
            case 51:
                name = "/rocket-2-3.png";
                break;
            case 52:
                name = "/rocket-2-4.png";
                break;
            case 53:
            	name = "/sipnet.png";
            	break;
            case 54:
            	name = "/voipstunt.png";
            	break;
            case 55:
            	name = "/talkonaut-bg-logo.png";
            	break;
            default:
                return;
        }
        // Whatever is stored here is returned by later calls. A slot left null is tried again on
        // the next request.
        images[image] = AppUtils.loadImage(name);
    }

    public static Image getImage(int image) {
        if (images == null) {
            loadImages();
        }
        // Out-of-range ids such as -1 or 56 return null rather than throwing.
        if (image < 0 || image >= images.length) {
            return null;
        }
        // With the flag off, slots the bulk load did not fill always return null.
        if (images[image] == null && Settings.additionalImages) {
            loadImage(image);
        }
        return images[image];
    }
}
