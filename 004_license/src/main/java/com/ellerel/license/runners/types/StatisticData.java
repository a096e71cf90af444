package com.ellerel.license.runners.types;

import java.util.List;

/**
 * Statistic samples sent to the statistic server; md5 is the hash of the samples in order.
 */
public record StatisticData(String md5, List<StatisticItemData> items) {
}
