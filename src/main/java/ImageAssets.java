/*
 * Loads the game's PNG images one per call into a shared static array, so loading can be spread
 * over repeated calls until it reports completion. The id constants index both images and
 * imageFileNames, and imageLoadIndex carries progress between calls.
 */
import javax.microedition.lcdui.Image;

public class ImageAssets {

        public static final short fieldHeight = 180;
        public static final short fieldMargin = 12;
        
        public static final byte pbikeImageId = 0;
        public static final byte partsImageId = 1;
        public static final byte facesImageId = 2;
        public static final byte oppobikesImageId = 3;
        public static final byte smokeImageId = 4;
        public static final byte panelImageId = 5;
        public static final byte speedoImageId = 6;
        public static final byte cityImageId = 7;
        public static final byte pbikeFlipImageId = 8;
        public static final byte oppobikesFlipImageId = 9;
        public static final byte imageSlotCount = 10;


    public static Image[] images = new Image[imageSlotCount];

    /**
     * The id of the next image to load; it advances only after a successful load, so a failing
     * file is retried on the next call.
     */
    public static int imageLoadIndex = 0;



    public static final String[] imageFileNames = {
        "pbike", "parts", "faces", "oppobikes", "smoke", "panel",
        "speedo", "city", "pbike_flip", "oppobikes_flip"
    };

    // Loads one image per call; returns true once every image has been loaded.
    public static boolean loadNextImage() {
        if (imageLoadIndex < imageSlotCount) {
            try {
                images[imageLoadIndex] = Image.createImage("/" +
                        imageFileNames[imageLoadIndex] + ".png");
                ++imageLoadIndex;
            } catch (Exception e) {
            }
        } else {
            // Reached on the call after the tenth load succeeds, e.g. the eleventh call when
            // nothing fails.
            return true;
        }
        return false;
    }


}
