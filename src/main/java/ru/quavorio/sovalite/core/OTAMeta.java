/*
 * Exposes a build commit identifier as a constant that shrinkers keep by name.
 */
package ru.quavorio.sovalite.core;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

@Keep
@KeepName
public class OTAMeta {
	@Keep
	@KeepName
	public static final String COMMIT = "8710a900fa";
}
