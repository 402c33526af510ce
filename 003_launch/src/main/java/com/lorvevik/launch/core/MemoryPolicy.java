/*
 * Turns device RAM figures and a requested heap size into a Budget. The largest allowed heap is
 * the smallest of several limits, rounded down to 128 MiB steps. A request is granted as given, or
 * lowered to fit, or the whole budget is refused when the largest allowed heap is under 512 MiB.
 */
package com.lorvevik.launch.core;

/** Calculates safe JVM heap limits from device RAM. */
public final class MemoryPolicy {
    /**
     * Smallest heap that may be requested or granted; evaluate() rejects smaller requests and
     * refuses budgets whose maximum falls below it.
     */
    public static final int MIN_HEAP_MIB = 512;
    public static final int STEP_MIB = 128;

    /**
     * On refusal canLaunch is false and heapMiB is 0, while maximumMiB still reports the computed
     * ceiling.
     */
    public static final class Budget {
        public final boolean canLaunch;
        public final int heapMiB;
        public final int maximumMiB;
        public final int requestedMiB;
        public final String explanation;

        private Budget(boolean canLaunch, int heapMiB, int maximumMiB,
                int requestedMiB, String explanation) {
            this.canLaunch = canLaunch;
            this.heapMiB = heapMiB;
            this.maximumMiB = maximumMiB;
            this.requestedMiB = requestedMiB;
            this.explanation = explanation;
        }
    }

    private MemoryPolicy() { }

    /**
     * Limits the JVM to 60% of physical memory, keeps a reserve of at least
     * 512 MiB or an eighth of RAM free, and caps the heap at 1536 MiB unless
     * a 64-bit large heap is available.
     */
    public static Budget evaluate(long totalMiB, long availableMiB,
            int requestedHeapMiB, boolean verified64BitLargeHeap) {
        // Available memory must lie between 0 and the total, or the later limits would not make
        // sense.
        if (totalMiB <= 0 || availableMiB < 0 || availableMiB > totalMiB) {
            throw new IllegalArgumentException("Ge\u00e7ersiz cihaz bellek \u00f6l\u00e7\u00fcm\u00fc");
        }
        if (requestedHeapMiB < MIN_HEAP_MIB) {
            throw new IllegalArgumentException("Heap se\u00e7imi en az 512 MiB olmal\u0131");
        }

        // For example, with 4096 total and 3000 available the reserve is 512, the RAM limit 2457,
        // the availability limit 2488 and the 32-bit cap 1536, so the maximum is 1536.
        long safetyReserveMiB = Math.max(MIN_HEAP_MIB, totalMiB / 8L);
        long ramLimitMiB = (totalMiB * 3L) / 5L;
        long availabilityLimitMiB = Math.max(0L, availableMiB - safetyReserveMiB);
        long abiLimitMiB = verified64BitLargeHeap
                ? Integer.MAX_VALUE : 1536L;
        long unclampedLimit = Math.min(Math.min(ramLimitMiB,
                availabilityLimitMiB), abiLimitMiB);
        // Division truncates, so the ceiling rounds down to a 128 multiple, for example 4915
        // becomes 4864.
        int maximumMiB = (int) ((unclampedLimit / STEP_MIB) * STEP_MIB);

        if (maximumMiB < MIN_HEAP_MIB) {
            return new Budget(false, 0, maximumMiB, requestedHeapMiB,
                    "Oyunu ba\u015flatmak i\u00e7in kullan\u0131labilir bellek yetersiz.");
        }

        // Rounding also only goes down: a request of 2000 becomes 1920, and against a 1536 maximum
        // it is lowered to 1536.
        int aligned = (requestedHeapMiB / STEP_MIB) * STEP_MIB;
        int selected = Math.min(aligned, maximumMiB);
        // The note is empty only when the request was already a 128 multiple within the maximum;
        // any change is explained to the user.
        String note = selected == requestedHeapMiB ? ""
                : "Heap se\u00e7imi mevcut belle\u011fe ve 128 MiB ad\u0131mlar\u0131na g\u00f6re ayarland\u0131.";
        return new Budget(true, selected, maximumMiB, requestedHeapMiB, note);
    }
}
