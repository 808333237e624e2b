/*
 * Immutable bundle of device and app fields. Every property has a default, so a no-argument
 * instance describes a portrait phone with all sizes at zero.
 */
package app.core

data class DeviceBodyFields(
    val deviceWidth: Int = 0,
    val deviceHeight: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val scale: Float = 0.0f,
    val dpi: String? = "",
    val ortbDeviceType: Int = OrtbDeviceTypes.DEFAULT,
    val deviceType: String = "phone",
    val packageName: String? = null,
    val versionName: String? = null,
    val isPortrait: Boolean = true
)
