package co.ralnovan.generated.mediaPainter;

/**
 * Reads the configuration file at the given path; the getters return its values.
 */
public abstract class ConfigurationInterface {
    public abstract String getSmokeAnalyticsAPI();

    public abstract String getSmokeAnalyticsAPIKey();

    public abstract String getGigyaKey();

    public abstract String getGigyaDomain();

    public abstract boolean isProductionMode();

    public abstract String getAdjustKey();

    public abstract String getSiteCode();

    // abstract class static method
    public static native ConfigurationInterface Create(String path, String countryCode, VisualisationMode mode);
}
