package com.ellerel.license.runners.types;

/**
 * Connections counted at one time.
 */
public record StatisticItemData(String dateTime, long connections) {
}
