package com.zalrebex.zangi.core.wrapper;

/**
 * Receives call-quality and connection statistics from the engine (ZangiWrapper.setStatisticListener).
 */
public interface StatisticListener {
    void updateStatistic(int rc, int rlp, double rjd, double rli, double ral, int rn, int mnb);

    void updateBCStatistic(int count, int stratus, int registrartion);
}
