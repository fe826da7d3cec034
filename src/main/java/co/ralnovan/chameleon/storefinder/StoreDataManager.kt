package co.ralnovan.chameleon.storefinder

import android.content.Context
import android.util.Log
import co.ralnovan.generated.mediaPainter.MarketDataInterface
import com.crashlytics.android.Crashlytics
import com.squareup.moshi.Moshi
import java.io.File

/**
 * Any Exception while loading is logged, not rethrown, so the empty defaults remain.
 */
class StoreDataManager(context: Context) {
  var storeData = StoreData(emptyList(), emptyList())
    private set
  var availableBrands = emptySet<String>()
    private set
  var attributeMap = emptyMap<String, String>()
    private set

  companion object {
    private const val TAG = "StoreDataManager"
  }

  init {
    try {
      // the cached file takes precedence over the bundled asset
      val json = Moshi.Builder().build().adapter(StoreData::class.java)
      // The same relative path names both the cache file under filesDir and the bundled asset.
      val cacheStoresFilePath = MarketDataInterface.getStoresCacheFilePath()
      val cacheStoresFile = File("${context.filesDir}/$cacheStoresFilePath")
      val text = if (cacheStoresFile.exists())
        cacheStoresFile.readText() // if file has been cached, read from cache
      else
        context.assets.open(cacheStoresFilePath).bufferedReader().use { // else read from the bundled assets
          it.readText()
        }
      // Null comes back only for a JSON null literal; malformed input throws into the catch below.
      storeData = json.fromJson(text) ?: run {
        Crashlytics.log(Log.ERROR, TAG, "Failed to load store data.")
        StoreData(emptyList(), emptyList())
      }
      // initialize a map of store attribute key to attribute name
      attributeMap = storeData.storeAttributes.associate { Pair(it.key, it.name) }
      // gather up all the brands
      availableBrands = storeData.stores.flatMap { it.brands }.toSet()
    } catch (exception: Exception) {
      Crashlytics.log(Log.ERROR, TAG, String.format("Failed to load store data: %s", exception.message))
    }
  }
}
