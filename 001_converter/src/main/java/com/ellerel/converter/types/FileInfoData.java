/*
 * Plain holder for video, audio and container details of one file. Lombok generates its getters,
 * setters and toString.
 */
package com.ellerel.converter.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class FileInfoData {
    private int videoBitrate;
    /**
     * Text fields start empty rather than null, so callers can use them before any value is set.
     */
    private String videoProfile = "";
    private int videoProfileLevel;
    private String videoCodec = "";
    private String videoCodecLong = "";
    private double videoDuration;
    private int videoHeight;
    private int videoWidth;
    private String videoFrameRate = "";
    private double videoFrameRateNum;
    private String audioCodec = "";
    private String audioCodecLong = "";
    private int audioBitrate;
    private int audioHz;
    private double audioDuration;
    /**
     * The only field that starts true; numeric fields start at zero and audioExist at false.
     */
    private boolean cleanData = true;
    private int audioChannels;
    private boolean audioExist;
    private String formatName = "";
    private String formatLongName = "";
    private long fileSize;
    private String formatTag = "";
    private String rawInfo = "";

}
