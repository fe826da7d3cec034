package co.ralnovan.generated.mediaPainter;

public abstract class MarketDataInterface {
    // abstract class static method
    public static native String getStoresCacheFilePath();
}
