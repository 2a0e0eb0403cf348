/*
 * Backs the readiness and liveness probes by storing, reading and deleting a test file through
 * abstract commands that a subclass supplies. The first few stores set a normal store time. Later
 * stores that exceed that time by more than a set percentage fail with an error. A store slower
 * than a hard limit sets a die flag, and every later store then fails. Ready probes store only
 * until the first store succeeds. Live probes store during warm-up and then once per period, but
 * only when enabled by an environment variable. Counters and timings live in plain fields shared
 * by every probe call on one instance.
 */
package org.alfresco.store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.store.data.model.FileRefResponse;
import org.alfresco.store.exception.SharedFileStoreException;
import org.apache.commons.logging.Log;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

abstract class ProbeTestStore
{
    /**
     * Reads the controller's static logger when constructed, so an instance must be built after
     * the controller has set it.
     */
    private final Log logger = SharedFileStoreController.logger;
    private long probeCount;
    private int storeCount;
    private long normalTime;
    /**
     * Starts at the maximum value, so no store can fail the slowness check before calculateMaxTime
     * has set a real limit.
     */
    private long maxTime = Long.MAX_VALUE;
    private long nextSaveTime;
    private final boolean livenessStoreEnabled;

    /**
     * Stores whose times make up the normal time; storeCount grows to six, and the first store is
     * left out.
     */
    private static final int AVERAGE_OVER_STORE = 5;

    private final long livenessStorePeriod;
    private int livenessPercent;
    private long maxStoreTime;

    private AtomicBoolean initialised = new AtomicBoolean(false);
    // to avoid 2 messages in the log about ready status
    private AtomicBoolean readySent = new AtomicBoolean(false);
    private AtomicLong saveCount = new AtomicLong(0);
    /**
     * Set once a store exceeds maxStoreTime and never cleared, so every later store throws.
     */
    private AtomicBoolean die = new AtomicBoolean(false);

    ProbeTestStore(int livenessPercent, long livenessStorePeriod, long maxStoreSeconds)
    {
        // Each setting comes from a same-named environment variable, or from the argument if that
        // variable is missing, not a number, or not positive; the period and limit are turned from
        // seconds into milliseconds.
        this.livenessPercent = (int) getPositiveLongEnv("livenessPercent",livenessPercent);
        this.livenessStorePeriod = getPositiveLongEnv("livenessStorePeriod",livenessStorePeriod) * 1000;
        this.maxStoreTime = getPositiveLongEnv("maxStoreSeconds",maxStoreSeconds) * 1000;
        this.livenessStoreEnabled = getBooleanEnvVar("livenessStoreEnabled",false);
    }


    String doStoreOrNothing(boolean isLiveProbe)
    {
        probeCount++;
        if(isLiveProbe && !livenessStoreEnabled)
        {
            return doNothing(true);
        }
        else if ( isLiveProbe &&
                livenessStorePeriod > 0 && (storeCount <= AVERAGE_OVER_STORE || nextSaveTime < System.currentTimeMillis()) || !initialised.get())
        {
            return doStore(isLiveProbe);
        }
        else
        {
            return doNothing(isLiveProbe);
        }
    }

    private String doNothing(boolean isLiveProbe)
    {
        String probeMessage = getProbeMessage(isLiveProbe);
        String message = "Success - No Store Opperation.";

        if(!isLiveProbe && !readySent.getAndSet(true))
        {
            logger.info(probeMessage + message);
        }

        return message;
    }

    private String doStore(boolean isLiveProbe)
    {
        // Checked before the store so that a process already asked to die fails at once without
        // storing again.
        checkMaxStoreTimeAndCount(isLiveProbe);

        long start = System.currentTimeMillis();

        // Moves the next save time forward in whole periods until it is no earlier than now; with
        // next=1000, period=585000 and now=600000 it goes to 586000 and then to 1171000.
        if(nextSaveTime != 0)
        {
            do
            {
                nextSaveTime += livenessStorePeriod;
            } while(nextSaveTime < start);
        }

        // Store, retrieve and delete run in that order on the returned file ref, so the probe
        // leaves no content behind; any exception from them fails the probe.
        FileRefResponse fileRefResponse = executeStoreCommand(probingContent());
        executeRetrieveCommand(fileRefResponse.getEntry().getFileRef());
        executeDeleteCommand(fileRefResponse.getEntry().getFileRef());

        incrementSaveCount();

        long time = System.currentTimeMillis() - start;

        String message = "Store " + time + "ms";

        recordStoreTime(time);

        calculateMaxTime(time, isLiveProbe);

        // Throwing here skips initialised.set, so a ready probe keeps storing until a store
        // passes.
        if (time > maxTime) {
            throw new SharedFileStoreException(HttpStatus.INTERNAL_SERVER_ERROR.value(), getMessagePrefix(isLiveProbe) + message
                + " which is more than " + livenessPercent + "% slower than the normal value of " + normalTime + "ms");
        }
        
        initialised.set(true);

        // Checked again after the store so that a store which has just set the die flag fails this
        // same probe.
        checkMaxStoreTimeAndCount(isLiveProbe);

        return getProbeMessage(isLiveProbe) + message;
    }


    protected abstract  FileRefResponse executeStoreCommand( MultipartFile multipartFile);
    protected abstract Resource  executeRetrieveCommand(String fileRefId);
    protected abstract void executeDeleteCommand(String fileRefId);

    private MultipartFile probingContent()
    {
        // Builds a new probe file of 250000 chars on every store.
        String uploadFileContent = generateSpecificSizeString(250000);
        byte[] fileContent = uploadFileContent.getBytes();
        return new ProbingMultipartFile("temporaryFile",fileContent);
    }

    private void checkMaxStoreTimeAndCount(boolean isLiveProbe)
    {
        if (die.get()) {
            throw new SharedFileStoreException(HttpStatus.TOO_MANY_REQUESTS.value(),
                getMessagePrefix(isLiveProbe) + "Shared Content Store requested to die. A store took longer than " + (maxStoreTime / 1000) + " seconds");
        }
        if (saveCount.get() > Long.MAX_VALUE)
        {
            throw new SharedFileStoreException(HttpStatus.TOO_MANY_REQUESTS.value(),
            getMessagePrefix(isLiveProbe) + "Shared Content Store requested to die. It has performed more than " + Long.MAX_VALUE + " store");
        }
    }

    private String getMessagePrefix(boolean isLiveProbe)
    {
        return Long.toString(probeCount) + " " + getProbeMessage(isLiveProbe);
    }

    private String getProbeMessage(boolean isLiveProbe)
    {
        return isLiveProbe ? "Live Probe: " : "Ready Probe: ";
    }

    private void incrementSaveCount()
    {
        saveCount.incrementAndGet();
    }

    private void recordStoreTime(long time)
    {
        // A limit of zero or less turns the hard limit off.
        if (maxStoreTime > 0 && time > maxStoreTime)
        {
            die.set(true);
        }
    }

    /**
     * Returns a string of the given number of NUL characters.
     */
    private String generateSpecificSizeString(int sizeInBytes)
    {
        char[] data = new char[sizeInBytes];
        return new String(data);
    }

    private long getPositiveLongEnv(String name, long defaultValue)
    {
        long l = -1;
        String env = System.getenv(name);
        if (env != null)
        {
            try
            {
                l = Long.parseLong(env);
            } catch (NumberFormatException ee)
            {
            }
        }
        // Zero, negative and unparsable values all fall back to the default.
        if (l <= 0)
        {
            l = defaultValue;
        }
        logger.info("Probe: " + name + "=" + l);
        return l;
    }

    private boolean getBooleanEnvVar(final String name, final boolean defaultValue)
    {
        final boolean rval;
        try
        {
            // parseBoolean gives true only for "true" in any case; an unset variable gives false,
            // not the default.
            rval = Boolean.parseBoolean(System.getenv(name));
        } catch (Exception x)
        {
            return defaultValue;
        }
        return rval;
    }

    private void calculateMaxTime(long time, boolean isLiveProbe)
    {
        // Only the first six stores change the normal time and limit; after that both stay fixed.
        if(storeCount <= AVERAGE_OVER_STORE)
        {
            String message = getMessagePrefix(isLiveProbe) + "Success - Store " + time + "ms";
            if (++storeCount > 1)
            {
                // first store is ignored
                normalTime = (normalTime * (storeCount -2) + time) / (storeCount -1);
                maxTime = normalTime * (livenessPercent+100) / 100;
                // The first save time is set when the ready message is first logged or when
                // warm-up ends, which starts the period between live stores.
                if((!isLiveProbe && !readySent.getAndSet(true) || storeCount > AVERAGE_OVER_STORE))
                {
                    nextSaveTime = System.currentTimeMillis() + livenessStorePeriod;
                    logger.info(message + " - " + normalTime + "ms+" + livenessPercent + "%=" + maxTime + "ms");
                }
            }
            else
            {
                if(!isLiveProbe && !readySent.getAndSet(true))
                {
                    logger.info(message);
                }
            }
        }        
    }

    /**
     * Holds the probe content in memory so the store service can take it like an uploaded file.
     */
    private static class ProbingMultipartFile implements MultipartFile
    {
        private final String name;
        private final byte[] content;

        public ProbingMultipartFile(String name, byte[] content) {
            this.name = Objects.requireNonNull(name);
            this.content = Objects.requireNonNull(content);
        }

        @Override
        public String getName()
        {
            return this.name;
        }

        @Override
        public String getOriginalFilename()
        {
            return "";
        }

        @Override
        public String getContentType()
        {
            return null;
        }

        @Override
        public boolean isEmpty()
        {
            return content.length == 0;
        }

        @Override
        public long getSize()
        {
            return content.length;
        }

        @Override
        public byte[] getBytes()
        {
            return this.content;
        }

        @Override
        public InputStream getInputStream()
        {
            return new ByteArrayInputStream(this.content);
        }

        @Override
        public void transferTo(File dest) throws IOException
        {
            Files.write(dest.toPath(), this.content);
        }
    }
}
