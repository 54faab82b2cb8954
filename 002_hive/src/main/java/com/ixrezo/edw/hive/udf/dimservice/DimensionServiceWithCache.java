/*
 * Wraps another DimensionService with a bounded, least-recently-used cache keyed by the byte
 * arrays of each request. Type-1 answers are cached as they come, with a null answer stored as the
 * NULL marker so that a missing value is not fetched again. Type-2 answers for one key collect in
 * a CachedLookupType2. Later dates inside any stored range are served from it, while other dates
 * go to the delegate and their result is appended. Nothing here synchronizes access to the cache.
 */
package com.ixrezo.edw.hive.udf.dimservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DimensionServiceWithCache implements DimensionService {

	/**
	 * LinkedHashMap.get returns null both for an absent key and for a stored null. This marker
	 * lets a cached "no value" answer be told apart from a cache miss.
	 */
	private final static Object NULL = new Object();

	/**
	 * Ends every type-2 key, so a type-2 entry never shares a key with a type-1 one; no real key
	 * part is null.
	 */
	private final static byte[] TYPE_2 = null;

	private final DimensionService delegate;
	/**
	 * The values are byte[], Map, NULL or CachedLookupType2, depending on which lookup built the
	 * key.
	 */
	private final LRUCache<CacheRequest, Object> cache;
	
	public DimensionServiceWithCache(DimensionService delegate, int cacheSize) {
		this.delegate = delegate;
		this.cache = new LRUCache<CacheRequest, Object>(cacheSize);
	}

	@Override
	public byte[] lookupType1(byte[] tableName, byte[] rowKey, byte[] columnName) {
		// The key wraps the three arrays. Equality compares their contents, so fresh arrays
		// holding the same bytes hit the same entry.
		CacheRequest request = new CacheRequest(tableName, rowKey, columnName);
		Object cacheResponse = cache.get(request);
		if (cacheResponse != null) {
			if (cacheResponse == NULL) {
				return null;
			} else {
				return (byte[])cacheResponse;
			}
		} else {
			// On a miss the delegate's answer is cached even when it is null.
			byte[] lookupResult = delegate.lookupType1(tableName, rowKey, columnName);
			putToCache(request, lookupResult);
			return lookupResult;
		}
	}
	
	@Override
	public Map<String, String> lookupType1(byte[] tableName, byte[] rowKey) {
	    CacheRequest request = new CacheRequest(tableName, rowKey);
        Object cacheResponse = cache.get(request);
        if (cacheResponse != null) {
            if (cacheResponse == NULL) {
                return null;
            } else {
                return (Map<String, String>)cacheResponse;
            }
        } else {
            Map<String, String> lookupResult = delegate.lookupType1(tableName, rowKey);
            putToCache(request, lookupResult);
            return lookupResult;
        }
	}

	@Override
	public LookupType2Result<byte[]> lookupType2(byte[] tableName, byte[] rowKeyPrefix, byte[] columnName,
			long effectiveDate) {
		// With the trailing null, this key has four parts while the type-1 column key has three,
		// so Arrays.deepEquals never matches them.
		CacheRequest request = new CacheRequest(tableName, rowKeyPrefix, columnName, TYPE_2);
		Object cacheResponse = cache.get(request);
		CachedLookupType2<byte[]> cachedLookupType2 = null;
		if (cacheResponse != null) {
			cachedLookupType2 = (CachedLookupType2<byte[]>)cacheResponse;
			// If no stored range covers the date, the existing list is kept so that the new result
			// can be added to it.
			LookupType2Result<byte[]> cachedLookupResult = cachedLookupType2.forEffectiveDate(effectiveDate);
			if (cachedLookupResult != null) {
				return cachedLookupResult;
			}
		}
		LookupType2Result<byte[]> lookupResult = delegate.lookupType2(tableName, rowKeyPrefix, columnName, effectiveDate);
		// A null type-2 answer is not cached, so repeated misses call the delegate every time.
		if (lookupResult != null) {
			if (cachedLookupType2 == null) {
				cachedLookupType2 = new CachedLookupType2<byte[]>();
			}
			cachedLookupType2.addLookupResult(lookupResult);
			// For a new list this inserts it. For an existing list the object is already stored,
			// and the put only refreshes its recency.
			putToCache(request, cachedLookupType2);
		}
		return lookupResult;
	}

    @Override
    public LookupType2Result<Map<String, String>> lookupType2(byte[] tableName, byte[] rowKeyPrefix, long effectiveDate) {
        CacheRequest request = new CacheRequest(tableName, rowKeyPrefix, TYPE_2);
        Object cacheResponse = cache.get(request);
        CachedLookupType2<Map<String, String>> cachedLookupType2 = null;
        if (cacheResponse != null) {
            cachedLookupType2 = (CachedLookupType2<Map<String, String>>)cacheResponse;
            LookupType2Result<Map<String, String>> cachedLookupResult = cachedLookupType2.forEffectiveDate(effectiveDate);
            if (cachedLookupResult != null) {
                return cachedLookupResult;
            }
        }
        // This follows the same path as the column lookup above, but for whole-row maps.
        LookupType2Result<Map<String, String>> lookupResult = delegate.lookupType2(tableName, rowKeyPrefix, effectiveDate);
        if (lookupResult != null) {
            if (cachedLookupType2 == null) {
                cachedLookupType2 = new CachedLookupType2<Map<String, String>>();
            }
            cachedLookupType2.addLookupResult(lookupResult);
            putToCache(request, cachedLookupType2);
        }
        return lookupResult;
    }

	private void putToCache(CacheRequest request, Object value) {
		// A null answer is stored as NULL, because a plain null would read back as a miss.
		if (value != null) {
			cache.put(request, value);
		} else {
			cache.put(request, NULL);
		}
	}
	
	private static class CacheRequest {
		
		/**
		 * The inner arrays are kept by reference, so callers must not change them while the key is
		 * cached.
		 */
		private final byte[][] keys;
		
		public CacheRequest(byte[] ... keys) {
			this.keys = keys;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof CacheRequest))
				return false;
			CacheRequest other = (CacheRequest) obj;
			return Arrays.deepEquals(keys, other.keys);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			// deepHashCode matches deepEquals, so keys that are equal hash alike. The added
			// constant changes no collisions.
			return prime + Arrays.deepHashCode(keys);
		}
		
	}

    static class CachedLookupType2<T> {
		
        private final List<LookupType2Result<T>> cachedLookupResults = new ArrayList<>();
			
		/**
		 * This is a linear scan that returns the first result whose range contains the date. For a
		 * range of 100 to 200, a date of 200 matches and a date of 201 does not.
		 */
		public LookupType2Result<T> forEffectiveDate(long effectiveDate) {
			for (LookupType2Result<T> cachedLookupResult : cachedLookupResults) {
				if (cachedLookupResult.startDate <= effectiveDate && effectiveDate <= cachedLookupResult.endDate) {
					return cachedLookupResult;
				}
			}
			return null;
		}
		
		public void addLookupResult(LookupType2Result<T> lookupResult) {
			// Results are appended without any overlap check, so the list grows by one for each
			// delegate hit on the same key.
			cachedLookupResults.add(lookupResult);
		}
		
	}
	
	/**
	 * {@link LinkedHashMap} extension to create LRU Cache
	 *
	 * @param <K> key
	 * @param <V> value
	 */
	private static class LRUCache<K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = 1L;
		private final int maxSize;

		/**
		 * Construct a {@link LinkedHashMap}
		 *
		 * @param maxSize Maximum size of the Map
		 */
		public LRUCache(int maxSize) {
			// The capacity of maxSize + 1 with load factor 1 keeps the table from resizing before
			// eviction. The true flag orders entries by access, so get moves an entry to the
			// newest end.
			super(maxSize + 1, 1f, true);
			this.maxSize = maxSize;
		}

		/**
		 * Overriding {@link LinkedHashMap} method as LRU store is based on
		 * iteration order
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// This is called after each put. With maxSize 2, adding a third key evicts the entry
			// that was least recently read or written.
			return size() > maxSize;
		}
	}

}
