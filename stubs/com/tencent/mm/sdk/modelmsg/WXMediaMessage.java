// Stand-in for the WeChat SDK's WXMediaMessage (old com.tencent.mm.sdk packages; outside code, not available here)
package com.tencent.mm.sdk.modelmsg;

/** A message to share: its content object and a thumbnail. */
public class WXMediaMessage {

    /** Content of a message (image, text, ...). */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;
}
