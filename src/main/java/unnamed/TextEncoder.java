/*
 * Decoding interface with shared singleton encoders as constants. encode is not declared here, so
 * callers reach it through these typed fields.
 */
package unnamed;

public interface TextEncoder {
	Base64Encoder vtBase64Encoder = new Base64Encoder();
	BaseTheme altEncoder = new BaseTheme();
	HiddenCoffeeTheme coffeeEncoder = new HiddenCoffeeTheme();
	AesEncoder aesEncoder = new AesEncoder();
	BeeCryptEncoder beeCryptEncoder = new BeeCryptEncoder();
	InvisibleEncoder invisibleEncoder = new InvisibleEncoder();

	String decode(String text, byte[] key);
	String getName();
}
