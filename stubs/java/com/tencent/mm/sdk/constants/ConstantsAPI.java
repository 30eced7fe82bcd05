// Stand-in for the WeChat SDK's com.tencent.mm.sdk.constants.ConstantsAPI (the SDK is served by no registry):
// the request/response types that BaseReq.getType() and BaseResp.getType() answer.
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {

	int COMMAND_SENDAUTH = 1;
	int COMMAND_SENDMESSAGE_TO_WX = 2;
}
