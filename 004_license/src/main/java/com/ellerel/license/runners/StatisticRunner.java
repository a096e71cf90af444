/*
 * Collects timestamped connection counts and periodically sends them in one batch, with an MD5
 * digest, to the license server. setStatistic adds items while the runner is enabled. The Monitor
 * thread sleeps for the license's statistic repeat times the hours unit, then update drains the
 * list and sends it. close discards anything still pending.
 */
package com.ellerel.license.runners;

import com.ellerel.license.runners.types.StatisticData;
import com.ellerel.license.runners.types.StatisticItemData;
import com.ellerel.license.server.LicenseRequest;
import com.ellerel.license.service.LicenseFactory;
import com.ellerel.license.util.CommonUtils;
import com.ellerel.license.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticRunner extends BasicRunner {
    private static final Logger LOG = LoggerFactory.getLogger(StatisticRunner.class);
    /**
     * Copy-on-write, so callers recording items and the sending thread can use the list
     * concurrently without locks.
     */
    private final List<StatisticItemData> statisticData = new CopyOnWriteArrayList<>();
    private final AtomicLong hours = new AtomicLong(3600000);

    public StatisticRunner(LicenseFactory factory) {
        super(factory);
        monitor = new Monitor(getClass().getName(), new ActionRunner() {
            @Override
            public void run() {
                LOG.info("License statistic update monitor start");
                // Unlike the other runners, this loop has no enabled check; only an interrupt or a
                // failed sleep ends it.
                while (!Thread.interrupted()) {
                    long repeat = getRepeat();
                    LOG.debug("License statistic update every {} hour", repeat);
                    if (!CommonUtils.sleep(repeat * hours.get())) {
                        break;
                    }
                    update();
                }
                LOG.info("License statistic update monitor end");
            }

            @Override
            public long getRepeat() {
                return getStatisticRepeat();
            }

            @Override
            public boolean allowStart() {
                return enabled();
            }
        });
    }

    @Override
    public boolean enabled() {
        return getConfig().runPeriodicStatistic() && getStatisticRepeat() > 0;
    }

    private int getStatisticRepeat() {
        return getLicense().getStatisticRepeat();
    }

    public void setHours(long hours) {
        this.hours.set(hours);
    }

    public void setStatistic(long connected) {
        if (enabled()) {
            // Items recorded while the runner is disabled are dropped, not queued.
            statisticData.add(new StatisticItemData(DateTimeUtils.currentDateTime("yyyy-MM-dd HH:mm:ss"), connected));
        }
    }

    /**
     * The live list is returned, so callers see later additions and the clearing done by update
     * and close.
     */
    public List<StatisticItemData> getStatisticData() {
        return statisticData;
    }

    public boolean update() {
        if (!statisticData.isEmpty()) {
            try {
                // The list is copied and cleared before sending; if the send throws, the copied
                // items are not put back.
                List<StatisticItemData> items = new ArrayList<>(statisticData);
                statisticData.clear();
                StringBuilder hashStrBuilder = new StringBuilder();
                // The digest input concatenates each item's timestamp and count in order, e.g.
                // items (T1, 3) and (T2, 7) give T13T27.
                items.forEach(item ->
                        hashStrBuilder.append(item.dateTime()).append(item.connections()));
                LicenseRequest.statisticUpdate(getLicense(), new StatisticData(CommonUtils.getMD5(hashStrBuilder.toString()), items));
                return true;
            } catch (Exception e) {
                LOG.trace("Ignore statistic update error", e);
            }
        }
        // False means either nothing was pending or the send failed.
        return false;
    }

    @Override
    public void close() {
        // Pending items are discarded before the thread is stopped.
        statisticData.clear();
        super.close();
    }
}
