/*
 * Holds one saved item as flat fields whose meaning shifts with type: url, fileName, fileLength
 * and msg each serve some types and stay unset for the others. Getters and setters pass values
 * through with no check.
 */
package com.solratra.weichat.bean.collection;

/** A saved item (favourite) as the server lists it. */
public class CollectionEvery {
    private String emojiId;         // the favourite's id
    private int type;               // 1 image, 2 video, 3 file, 4 voice, 5 text
    /**
     * Kept as one string, and splitting it is left to the reader: "a.jpg,b.jpg" yields two image
     * links.
     */
    private String url;             // images: comma-separated
    private String fileName;
    private int fileLength;         // voice and video: seconds
    private long fileSize;          // bytes
    private String collectContent;
    private String msg;             // text: the saved text
    /**
     * In seconds, so it must be multiplied by 1000 before building a java.util.Date or comparing
     * it with System.currentTimeMillis(); 1500000000 becomes 1500000000000 ms.
     */
    private long createTime;        // seconds

    public String getEmojiId() {
        return emojiId;
    }

    public void setEmojiId(String emojiId) {
        this.emojiId = emojiId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getCollectContent() {
        return collectContent;
    }

    public void setCollectContent(String collectContent) {
        this.collectContent = collectContent;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
