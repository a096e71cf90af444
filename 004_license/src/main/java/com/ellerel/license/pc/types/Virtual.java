package com.ellerel.license.pc.types;

/**
 * Virtual environment this process runs in.
 */
public enum Virtual {
    NONE,
    DOCKER
}
