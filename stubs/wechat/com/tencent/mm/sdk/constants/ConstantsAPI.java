// Stand-in for WeChat's SDK (com.tencent.mm.sdk), which no registry serves; see README.
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
	int COMMAND_SENDAUTH = 1;
	int COMMAND_SENDMESSAGE_TO_WX = 2;
	int COMMAND_GETMESSAGE_FROM_WX = 3;
	int COMMAND_SHOWMESSAGE_FROM_WX = 4;
	int COMMAND_PAY_BY_WX = 5;
}
