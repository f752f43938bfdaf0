/*
 * Groups fixed values in nested classes. Both Constants and ProductIds have private constructors,
 * so they are used only through their static fields. ProductIds numbers thirteen products in a row
 * from 1 to 13, each id distinct.
 */
package print.io;

/**
 * Constants of the library.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * The ids of the products that the screens treat by kind.
     */
    public static final class ProductIds {
        public static final int DIRECT_LAUNCH_PRODUCT = 1;
        public static final int CANVAS = 2;
        public static final int COASTERS = 3;
        public static final int MINIBOOKS = 4;
        public static final int TINYBOOKS = 5;
        public static final int MAGNETS = 6;
        public static final int CALENDAR = 7;
        public static final int CUBE = 8;
        public static final int PILLOW = 9;
        public static final int PHONE_CASE = 10;
        public static final int TABLET_CASE = 11;
        public static final int BEACH_BAG = 12;
        public static final int T_SHIRT = 13;

        private ProductIds() {
        }
    }
}
