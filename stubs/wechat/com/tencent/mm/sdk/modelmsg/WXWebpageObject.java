// Stand-in for WeChat's SDK (com.tencent.mm.sdk), which no registry serves; see README.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
