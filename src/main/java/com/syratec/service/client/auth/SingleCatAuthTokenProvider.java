package com.syratec.service.client.auth;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * A Cloud Auth Token provider that refreshes its token repeatedly.
 * Available from multiple threads.
 * A token provider should be closed when work ends.
 * <p>
 * <b>Token Update Logic</b><br>
 * Token is pulled for the first time via specified supplier during first {@link SingleCatAuthTokenProvider#getToken()}
 * call and refreshed every X millis where X is {@code catAuthToken.getRefreshOffset()} which is
 * a time offset for token refresh based on the token's lifetime.<br>
 * Token refresh after X time gives some guarantee that
 * the most business logic will be executed with an actual token.<p>
 * <p>
 * <b>Implementation Details</b><br>
 * All threads waiting for the update use a {@link Phaser} as a synchronization mechanism.<br>
 * Only the first call of {@link SingleCatAuthTokenProvider#getToken()} schedules token pulling,
 * later calls read the currently actual token or wait for the next refresh.
 * <p>
 * <b>Retry Logic</b><br>
 * In case of any exception caught during token refresh,
 * it will be retried after {@code retryDelayMillis}
 */

@Slf4j
public class SingleCatAuthTokenProvider implements ForcedAuthTokenProvider, AutoCloseable {

    static final long DEFAULT_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);
    static final long DEFAULT_TOKEN_WAIT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static final String CAT_INTERRUPT_MESSAGE = "Waiting an actual CAT is timed out";

    private final long retryDelayMillis;
    private final long tokenWaitTimeoutMillis;
    private final String providerName;
    private final Supplier<CloudAuthToken> catSupplier;
    /**
     * One registered party. Each arrive() in catRefreshTask advances the phase and wakes every
     * thread waiting on the previous phase.
     */
    private final Phaser catRefreshPhaser = new Phaser(1);
    private final String catWaitTimeoutMessage;

    private final AtomicReference<CloudAuthToken> cloudAuthToken = new AtomicReference<>();
    private final AtomicReference<Throwable> latestCatRequestException = new AtomicReference<>();
    private final AtomicBoolean isTokenRequested = new AtomicBoolean(false);
    private final AtomicBoolean isImmediatelyScheduled = new AtomicBoolean(false);
    private final AtomicReference<ScheduledFuture<?>> nextCatRefresh = new AtomicReference<>();

    /**
     * There is a single thread, so refreshes never overlap. It is a daemon so it does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, runnable -> {
        final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setDaemon(true);
        return thread;
    });


    public SingleCatAuthTokenProvider(@NonNull String providerName,
                                      @NonNull Supplier<CloudAuthToken> catSupplier,
                                      Long retryDelayMillis,
                                      Long tokenWaitTimeoutMillis) {
        this.providerName = providerName;
        this.catSupplier = catSupplier;

        // A zero retry delay is allowed and means an immediate retry. The wait timeout, by
        // contrast, must be positive.
        if (retryDelayMillis == null || retryDelayMillis < 0) {
            log.warn("retryDelayMillis {} is null or less than 0, therefore default value is used {}. ", retryDelayMillis, DEFAULT_RETRY_DELAY_MILLIS);
            this.retryDelayMillis = DEFAULT_RETRY_DELAY_MILLIS;
        } else {
            this.retryDelayMillis = retryDelayMillis;
        }
        if (tokenWaitTimeoutMillis == null || tokenWaitTimeoutMillis <= 0) {
            log.warn("tokenWaitTimeoutMillis {} is null / less than or equal to 0, therefore default value is used {}. ", tokenWaitTimeoutMillis, DEFAULT_TOKEN_WAIT_TIMEOUT_MILLIS);
            this.tokenWaitTimeoutMillis = DEFAULT_TOKEN_WAIT_TIMEOUT_MILLIS;
        } else {
            this.tokenWaitTimeoutMillis = tokenWaitTimeoutMillis;
        }

        // The timeout may not be shorter than the retry delay, otherwise a waiter would time out
        // before a failed refresh could be retried.
        if (this.tokenWaitTimeoutMillis < this.retryDelayMillis) {
            throw new ServiceClientRuntimeException("tokenWaitTimeoutMillis: " + this.tokenWaitTimeoutMillis + " must be more than retryDelayMillis: " + this.retryDelayMillis);
        }

        catWaitTimeoutMessage = "Timeout " + this.tokenWaitTimeoutMillis + " millis to wait an actual CAT is expired";

    }

    /**
     * Read a currently actual token or wait until it will be pulled for the first time.
     *
     * @return token else exception
     */
    @Override
    public String getToken() {
        schedulePullingTokenIfNotStarted();
        return waitForToken(catRefreshPhaser.getPhase(), false);
    }

    /**
     * Force read of a currently actual token or wait until it will be pulled again via scheduler.
     * If the scheduler can't pull the token within {@link SingleCatAuthTokenProvider#tokenWaitTimeoutMillis}
     * all parallel threads get a waiting timeout exception.
     *
     * @return token else exception
     */
    public String getTokenForced() {
        // The phase is taken before the refresh is queued, so a refresh that finishes at once is
        // not missed.
        final int currentPhase = catRefreshPhaser.getPhase();
        // Only one immediate refresh is queued at a time. The refresh task clears the flag after
        // storing its result.
        if (isImmediatelyScheduled.compareAndSet(false, true)) {
            scheduler.schedule(this::catRefreshTask, 0, TimeUnit.MILLISECONDS);
        }
        return waitForToken(currentPhase, true);
    }

    private void schedulePullingTokenIfNotStarted() {
        // The cheap read avoids the compareAndSet once a token exists. The compareAndSet ensures
        // only one caller schedules the first pull.
        if (!isTokenRequested.get() && cloudAuthToken.get() == null) {
            final boolean isTokenNotRequestedYet = isTokenRequested.compareAndSet(false, true);
            if (isTokenNotRequestedYet && cloudAuthToken.get() == null) {
                scheduler.schedule(this::catRefreshTask, 0, TimeUnit.MILLISECONDS);
            }
        }
    }

    private String waitForToken(int currentPhase, boolean forceRefresh) {
        // A non-forced call with an unexpired token returns at once without waiting.
        if (forceRefresh || !isTokenActual()) {
            waitForRefreshedCat(currentPhase, forceRefresh);
        }
        return cloudAuthToken.get().getAccessToken();
    }

    private boolean isTokenActual() {
        return cloudAuthToken.get() != null && System.currentTimeMillis() < cloudAuthToken.get().getExpirationTimestamp();
    }

    /**
     * Waits next refresh phase or the current if current token is active,
     * and it isn't forced waiting of next refreshing
     *
     * @param currentPhase is the refresh phase taken before the caller checked or queued a refresh.
     * @param forceRefresh is flag of caller wants to request token explicitly.
     * If there is no active reference token {@link #cloudAuthToken},
     * other parallel threads which are waiting for an actual token will wake up and get a just pulled token
     *
     * @throws ServiceClientRuntimeException if phaser was interrupted or timeout during token wait
     * when the requested token is null or expired.
     * See {@link #tokenWaitTimeoutMillis}
     */
    private void waitForRefreshedCat(final int currentPhase, final boolean forceRefresh) {
        // The phase was taken before the token check. A refresh that finishes in between has
        // already advanced it, so the wait below returns at once instead of missing it.
        if (!forceRefresh && isTokenActual()) {
            return;
        }
        try {
            // This waits for one refresh task to finish, whether it succeeded or failed.
            catRefreshPhaser.awaitAdvanceInterruptibly(currentPhase, tokenWaitTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
            log.error(CAT_INTERRUPT_MESSAGE, e);
            throw new ServiceClientRuntimeException(CAT_INTERRUPT_MESSAGE, e);
        } catch (final TimeoutException e) {
            log.error(catWaitTimeoutMessage, e);
            // If the last attempt failed, its exception is reported instead of the bare timeout.
            if (latestCatRequestException.get() != null) {
                throw new ServiceClientRuntimeException(CAT_INTERRUPT_MESSAGE, latestCatRequestException.get());
            } else {
                throw new ServiceClientRuntimeException(catWaitTimeoutMessage, e);
            }
        }

        // The refresh finished but the supplier threw. Its exception is kept until a later refresh
        // succeeds.
        if (latestCatRequestException.get() != null) {
            throw new ServiceClientRuntimeException("Getting new CAT is failed", latestCatRequestException.get());
        }

        // The supplier returned null, or the token is already expired.
        if (!isTokenActual()) {
            throw new ServiceClientRuntimeException("CAT is expired or null");
        }
    }

    /**
     * Task refreshes the current CAT
     */
    private void catRefreshTask() {
        // If the work below throws before the delay is computed, the next attempt comes after the
        // retry delay.
        long refreshDelay = retryDelayMillis;
        try {
            /*
            If the exception occurs or no token is returned,
            a new token will be requested again after retryDelayMillis.
            */
            CloudAuthToken newCloudAuthToken = null;
            try {
                log.debug("Requesting {} CAT token.", providerName);
                newCloudAuthToken = catSupplier.get();
            } catch (Exception e) {
                log.error("{} Caught an exception during CAT refreshing", providerName, e);
                latestCatRequestException.set(e);
            }

            if (newCloudAuthToken != null) {
                CatExpirationVerifier.setTimestamps(newCloudAuthToken);
                latestCatRequestException.set(null);
                log.debug("{} got CAT token successfully", providerName);
                //Make volatile write to change an actual token reference. A failed pull keeps the last token.
                cloudAuthToken.set(newCloudAuthToken);
            } else {
                log.warn("{} did not get CAT, reschedule the refresh token task", providerName);
            }

            isImmediatelyScheduled.set(false);
            // For example, expiresIn 3600 gives a refresh offset of 3,540,000 ms, so the next pull
            // is 59 minutes later.
            refreshDelay = newCloudAuthToken != null && cloudAuthToken.get().getRefreshOffset() != null ?
                    cloudAuthToken.get().getRefreshOffset() : retryDelayMillis;
        } finally {
            // Both steps are in finally so that waiters are always woken and the refresh chain
            // keeps running even when setTimestamps throws. The pending refresh is replaced, so
            // forced refreshes do not start more chains.
            catRefreshPhaser.arrive();
            final ScheduledFuture<?> pendingRefresh = nextCatRefresh.getAndSet(
                    scheduler.schedule(this::catRefreshTask, refreshDelay, TimeUnit.MILLISECONDS));
            if (pendingRefresh != null) {
                pendingRefresh.cancel(false);
            }
        }
    }

    @Override
    public void close() {
        scheduler.shutdown();
        try {
            // Gives a running refresh up to one second to finish before interrupting it.
            if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
        }
    }
}
