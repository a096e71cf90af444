/*
 * End-user data that adds phone and specialty, both defaulting to empty strings.
 */
package com.ellerel.license.service.types;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class EndUserData extends UserData {
    private String phone = "";
    private String specialty = "";
}
