// Stand-in for WeChat's SDK (com.tencent.mm.sdk), which no registry serves; see README.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
