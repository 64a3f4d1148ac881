package me.dm7.barcodescanner.zxing;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int borderAlpha = 2130968692;

        public static final int borderColor = 2130968693;

        public static final int borderLength = 2130968694;

        public static final int borderWidth = 2130968697;

        public static final int cornerRadius = 2130968919;

        public static final int finderOffset = 2130969054;

        public static final int laserColor = 2130969214;

        public static final int laserEnabled = 2130969215;

        public static final int maskColor = 2130969321;

        public static final int roundedCorner = 2130969530;

        public static final int shouldScaleToFill = 2130969561;

        public static final int squaredFinder = 2130969596;

        private attr() {
        }
    }

    public static final class color {

        public static final int viewfinder_border = 2131100447;

        public static final int viewfinder_laser = 2131100448;

        public static final int viewfinder_mask = 2131100449;

        private color() {
        }
    }

    public static final class integer {

        public static final int viewfinder_border_length = 2131361861;

        public static final int viewfinder_border_width = 2131361862;

        private integer() {
        }
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = new int[]{2130968692, 2130968693, 2130968694, 2130968697, 2130968919, 2130969054, 2130969214, 2130969215, 2130969321, 2130969530, 2130969561, 2130969596};

        public static final int BarcodeScannerView_borderAlpha = 0;

        public static final int BarcodeScannerView_borderColor = 1;

        public static final int BarcodeScannerView_borderLength = 2;

        public static final int BarcodeScannerView_borderWidth = 3;

        public static final int BarcodeScannerView_cornerRadius = 4;

        public static final int BarcodeScannerView_finderOffset = 5;

        public static final int BarcodeScannerView_laserColor = 6;

        public static final int BarcodeScannerView_laserEnabled = 7;

        public static final int BarcodeScannerView_maskColor = 8;

        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;

        private styleable() {
        }
    }
}
