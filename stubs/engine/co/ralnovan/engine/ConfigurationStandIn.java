/** Part of the stand-in for the native MediaPainter library: the configuration ConfigurationInterface.Create returns. */
package co.ralnovan.engine;

import co.ralnovan.generated.mediaPainter.ConfigurationInterface;
import co.ralnovan.generated.mediaPainter.VisualisationMode;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the JSON configuration file at path once; the getters return its values. A missing or
 * malformed file fails Create.
 */
public class ConfigurationStandIn extends ConfigurationInterface {
    public final String path;
    public final String countryCode;
    public final VisualisationMode mode;

    private final String smokeAnalyticsAPI;
    private final String smokeAnalyticsAPIKey;
    private final String gigyaKey;
    private final String gigyaDomain;
    private final boolean productionMode;
    private final String adjustKey;
    private final String siteCode;

    ConfigurationStandIn(String path, String countryCode, VisualisationMode mode) {
        this.path = path;
        this.countryCode = countryCode;
        this.mode = mode;
        try {
            JSONObject values = new JSONObject(
                    new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            smokeAnalyticsAPI = values.getString("smokeAnalyticsAPI");
            smokeAnalyticsAPIKey = values.getString("smokeAnalyticsAPIKey");
            gigyaKey = values.getString("gigyaKey");
            gigyaDomain = values.getString("gigyaDomain");
            productionMode = values.getBoolean("productionMode");
            adjustKey = values.getString("adjustKey");
            siteCode = values.getString("siteCode");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read configuration " + path, e);
        }
    }

    @Override
    public String getSmokeAnalyticsAPI() {
        return smokeAnalyticsAPI;
    }

    @Override
    public String getSmokeAnalyticsAPIKey() {
        return smokeAnalyticsAPIKey;
    }

    @Override
    public String getGigyaKey() {
        return gigyaKey;
    }

    @Override
    public String getGigyaDomain() {
        return gigyaDomain;
    }

    @Override
    public boolean isProductionMode() {
        return productionMode;
    }

    @Override
    public String getAdjustKey() {
        return adjustKey;
    }

    @Override
    public String getSiteCode() {
        return siteCode;
    }
}
