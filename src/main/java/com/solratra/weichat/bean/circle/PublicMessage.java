/*
 * Models a post as a header (author, time, ids, file name) around a nested Body, whose type code
 * says which of its four Resource lists carries the media. Body and Resource are static nested
 * classes, so they are built on their own and joined through setBody and the list setters. Several
 * header fields have only setters here, so this class offers no way to read them back.
 */
package com.solratra.weichat.bean.circle;

import java.util.List;

/** A post: who made it, when, and its body (text, images, voice, video or file). */
public class PublicMessage {
    private String userId;
    private String nickName;
    private long time;              // seconds
    private String messageId;
    private String fileName;
    private String emojiId;
    /**
     * Null until setBody is called; getBody hands out that same instance, so changes made through
     * it alter this post.
     */
    private Body body;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setEmojiId(String emojiId) {
        this.emojiId = emojiId;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public static class Body {
        private String text;
        /**
         * Nothing ties type to the lists: a Body with type 2 may still hold audios, and any list
         * left unfilled stays null rather than empty.
         */
        private int type;           // 1 text, 2 images, 3 voice, 4 video, 5 file
        private List<Resource> images;
        private List<Resource> audios;
        private List<Resource> videos;
        private List<Resource> files;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public List<Resource> getImages() {
            return images;
        }

        public void setImages(List<Resource> images) {
            this.images = images;
        }

        public List<Resource> getAudios() {
            return audios;
        }

        public void setAudios(List<Resource> audios) {
            this.audios = audios;
        }

        public List<Resource> getVideos() {
            return videos;
        }

        public void setVideos(List<Resource> videos) {
            this.videos = videos;
        }

        public List<Resource> getFiles() {
            return files;
        }

        public void setFiles(List<Resource> files) {
            this.files = files;
        }
    }

    /**
     * length and size are independent numbers: a 45-second voice clip of 90,000 bytes holds length
     * 45 and size 90000, and either stays 0 when unset.
     */
    public static class Resource {
        private String originalUrl;
        private int length;         // seconds
        private long size;          // bytes

        public String getOriginalUrl() {
            return originalUrl;
        }

        public void setOriginalUrl(String originalUrl) {
            this.originalUrl = originalUrl;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
