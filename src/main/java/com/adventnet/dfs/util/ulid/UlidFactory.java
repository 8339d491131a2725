package com.adventnet.dfs.util.ulid;

import com.github.f4b6a3.ulid.Ulid;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The Universally Unique Lexicographically Sortable Identifier also known as ULID generator.
 */
public final class UlidFactory {

    // Calculated in milliseconds.
    private static final long EPOCH_DATE_FOR_DUMMY_IN_MILLIS = 0L; // Thursday 1 January 1970 0:00:00
    /**
     * The trailing L makes the last multiplication long: 360*24*60*60 is 31,104,000 and fits in an
     * int, but times 1000 it is 31,104,000,000, which would overflow an int.
     */
    private static final long MAX_DELTA_FROM_EPOCH_FOR_DUMMY = (360*24*60*60*1000L); // 360 Days
    /**
     * Upper bound of the dummy window, 0 + 31,104,000,000 ms; randomEpochULID times never exceed
     * it.
     */
    private static final long MAX_TIME_FOR_DUMMY = (EPOCH_DATE_FOR_DUMMY_IN_MILLIS + MAX_DELTA_FROM_EPOCH_FOR_DUMMY);

    /**
     * -1 differs from any non-negative time, so the first create(time) draws fresh random bytes
     * instead of incrementing lastULID.
     */
    private long lastTime = -1;
    private Ulid lastULID = null;

    private final SecureRandom randomGenerator;

    /**
     * Instantiates a new {@link UlidFactory} instance with default secure random generator.
     */
    public UlidFactory() {
        randomGenerator = createSecureRandom();
    }

    /**
     * An id counts as a real resource only when its time is past the dummy window, so every ULID
     * from randomEpochULID is reported invalid, as is anything that is not a ULID (null included).
     */
    public static boolean isValidResourceId(String resourceId){
        if (!Ulid.isValid(resourceId)) {
            return false;
        }
        Ulid ulid = Ulid.from(resourceId);
        UlidFactory factory = Holder.INSTANCE;
        if(ulid.getTime() > MAX_TIME_FOR_DUMMY){
            return true;
        }
        return false;
    }

    /**
     * Creates a secure random instance, preferring DRBG.
     * @return a secure random instance.
     */
    private SecureRandom createSecureRandom() {
        // Try DRBG, fall back to the default algorithm
        try {
            // DRBG may not be offered by the installed providers; the default SecureRandom is used
            // then.
            return SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException e) {}

        return new SecureRandom();
    }

    /**
     * The singleton holder of the lazy-loaded instance
     */
    private static final class Holder {

        /**
         * Built on first use of Holder, and class initialization makes that happen once across
         * threads.
         */
        private static final UlidFactory INSTANCE = new UlidFactory();
    }

    /**
     * Generates a random ULID with current time in milliseconds.
     *
     * @return the new ULID
     */
    public static Ulid randomULID() {
        return Holder.INSTANCE.create();
    }

    /**
     * Generates a random epoch ULID with a random time in milliseconds.
     *
     * @return the new ULID
     */
    public static Ulid randomEpochULID() {
        return Holder.INSTANCE.create(Holder.INSTANCE.getRandomTimeOfYearForEpoch());
    }

    /**
     * Generates a random time of year for dummy resources.
     *
     */
    private long getRandomTimeOfYearForEpoch() {
        // nextLong(bound) returns 0 up to bound - 1, which keeps dummy times inside the window
        // checked by isValidResourceId.
        return ThreadLocalRandom.current().nextLong(MAX_DELTA_FROM_EPOCH_FOR_DUMMY);
    }

    /**
     * Generates a monotonically increasing ULID.
     * <p>
     * If time is the same, ULID monotonically increase by 1 from last value. Otherwise, generate a new random key.
     *
     * @return the new ULID
     */
    public static Ulid monotonicULID() {
        return monotonicULID(System.currentTimeMillis());
    }

    /**
     * Generates a monotonically increasing ULID.
     * <p>
     * If time is the same, ULID monotonically increase by 1 from last value. Otherwise, generate a new random key.
     *
     * @param time the time in milliseconds
     * @return the new ULID
     */
    public static Ulid monotonicULID(long time) {
        return Holder.INSTANCE.create(time);
    }

    /**
     * Does not touch lastTime or lastULID, so these ULIDs are not ordered within one millisecond.
     */
    private Ulid create() {
        return new Ulid(System.currentTimeMillis(), takeRandomBytes(randomGenerator));
    }

    /**
     * Within one millisecond each call increments the previous value, keeping ids in that
     * millisecond ordered; a different time, earlier or later, starts from fresh random bytes. The
     * caller gets a new Ulid object, not lastULID itself.
     */
    private synchronized Ulid create(long time) {
        if (time == lastTime) {
            lastULID = lastULID.increment();
        } else {
            lastULID = new Ulid(time, takeRandomBytes(randomGenerator));
        }

        lastTime = time;
        return new Ulid(lastULID);
    }

    /**
     * Ten bytes give the 80-bit random part that follows the 48-bit time in a ULID.
     */
    private static byte[] takeRandomBytes(SecureRandom random) {
        byte[] payload = new byte[10];
        random.nextBytes(payload);
        return payload;
    }
}
