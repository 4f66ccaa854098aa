package capacitor.cordova.android.plugins;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static  int card_title=2131755051;
        public static  int service_name=2131755196;
    }
    public static final class xml {
        private xml() {}
        public static  int aid_list=2131951616;
        public static  int file_paths=2131951618;
        public static  int opener_paths=2131951619;
    }
}
