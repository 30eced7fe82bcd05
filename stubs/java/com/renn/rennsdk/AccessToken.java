// Stand-in for the Renren SDK's com.renn.rennsdk.AccessToken (the SDK is served by no registry): the token
// that the stand-in RennClient.login sets for the test account.
package com.renn.rennsdk;

public class AccessToken {

	public String accessToken;
	public String accessScope;
	public long expiresIn;
	public String refreshToken;
	public String macKey;
	public String macAlgorithm;
}
