package es.ralsalio.iglesiadelpuente;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "es.ralsalio.iglesiadelpuente";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 500019;
    public static final String VERSION_NAME = "5.0.19";
}
