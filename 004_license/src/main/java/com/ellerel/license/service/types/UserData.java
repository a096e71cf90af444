package com.ellerel.license.service.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Contact data from the license's public part. Filled by CommonUtils.mapData, which skips unknown
 * keys. Every field defaults to an empty string.
 */
@Getter
@Setter
@ToString
public class UserData {
    private String name = "";
    private String company = "";
    private String email = "";
    private String address = "";
    private String country = "";
}
