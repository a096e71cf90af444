/*
 * Holds a client's working directory; the hand-written getter replaces Lombok's and routes the
 * field through Common.getString.
 */
package com.ellerel.sendtopacs.api.client.types;

import com.ellerel.utils.Common;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ClientData  {
    private String workingDir;

    public String getWorkingDir() {
        return Common.getString(workingDir);
    }
}
