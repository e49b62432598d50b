/*
 * One-method callback that LookupParameters calls when a key is missing from its map.
 */
package com.jaltatia.eagle.connection.parameter;

import java.util.Properties;

public interface LookupProvider {

	String provideValue(String key, Properties lookup);

}
