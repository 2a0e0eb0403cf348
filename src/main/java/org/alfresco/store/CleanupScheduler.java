/*
 * Runs a periodic cleanup of the shared file store that deletes files older than a set age, and
 * uses a JSON contract file so that only one scheduler process cleans at a time. Each JVM makes a
 * random scheduler id. On startup, if the contract file is missing, that id is written into it. On
 * each scheduled run the contract is read. This scheduler cleans if the contract names its id, or
 * if the named owner has missed its next cleanup by more than twice its last duration, in which
 * case this scheduler takes the contract over. A cleanup writes the contract before and after
 * walking the store, so other schedulers see the owner as alive while the walk runs.
 */
package org.alfresco.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.alfresco.store.data.model.RegisterEntry;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Brings in the ObjectMapper bean that the constructor needs to read and write the contract as
 * JSON.
 */
@Import(CleanupSchedulerConfig.class)
@Component
public class CleanupScheduler {
	
	@Value("${scheduler.contract.path}")
	private String schedulerContractPath;

	@Value("${scheduler.content.age.millis}")	
	private long contentAgeMillis;

	@Value("${scheduler.cleanup.interval}")
	private long cleanupInterval;
	
	/**
	 * Static copy of contentAgeMillis, set in init, because the static nested DeleteFiles visitor
	 * can't read the instance field.
	 */
	private static long contentAgeMillisStatic;
	
	@Value("${fileStorePath}")
	protected String fileStorePath;
	
	/**
	 * Static, so it is made once per JVM; every instance in one process shares the same identity
	 * in the contract.
	 */
	private static final String SCHEDULER_ID = UUID.randomUUID().toString();
	private final ObjectMapper objectMapper;
	private static Log logger;

	@Autowired
	public CleanupScheduler(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	@PostConstruct
	public void init() {
		// These statics must be set before the first scheduled run, because DeleteFiles and every
		// log call depend on them.
		contentAgeMillisStatic = contentAgeMillis;
		logger = LogFactory.getLog(CleanupScheduler.class);

		// The contract is only created when absent, so an existing owner recorded in a shared file
		// is left alone at startup.
		File schedulerFile = new File(schedulerContractPath);
		if (!schedulerFile.exists()) {
			try {
				schedulerFile.createNewFile();
				if (!registerSheduler()) {
					throw new Exception();
				}
			} catch (Exception e) {
				String message = "Fatal error. Could not create file store cleanup scheduler contract.";
				logger.error(message);
				schedulerFile.delete();
				// Deletes the half-made file and stops the start, as a contract that can't be
				// written now can't be written on a retry either.
				throw new IllegalStateException(message, e);
			}
		}

	}

	/**
	 * The property is a fixed delay, so each run starts that many milliseconds after the previous
	 * run ends; clean uses the same value to set the next expected cleanup time.
	 */
	@Scheduled(fixedDelayString = "${scheduler.cleanup.interval}")
	protected void cleanUpTempContent() {

		RegisterEntry entry = readRegistrationContract();

		// The owner counts as dead once the current time passes its next cleanup time plus twice
		// its last duration; for example, next=10000 and duration=500 give 10000+1000=11000, so at
		// time 11500 this scheduler takes over.
		boolean isSchedulerDeath = (entry.getNextCleanupTimestamp() + (entry.getLastCleanupDuration() * 2)) < System
				.currentTimeMillis();
		boolean isSchedulerRegistered = SCHEDULER_ID.equals(entry.getSchedulerId());

		logger.debug("Scheduler contract:");
		logger.debug("Scheduler id responsible for cleaning: " + entry.getSchedulerId());
		logger.debug("Last Cleanup Duration: " + UnitFormat.time(entry.getLastCleanupDuration()));
		logger.debug("Next Cleanup Timestamp: " + entry.getNextCleanupTimestamp());
		logger.debug("Current Scheduler:");
		logger.debug("This Scheduler Id: " + SCHEDULER_ID);
		logger.debug("Should this scheduler cleanup temporary content :" + (isSchedulerRegistered || isSchedulerDeath));

		// Takeover first writes a fresh contract carrying this scheduler's id, so the next run
		// finds it registered.
		if (isSchedulerDeath) {
			registerSheduler();
			clean();
		}

		if (isSchedulerRegistered) {
			clean();
		}

	}

	void clean() {
		// Claims the contract with placeholder timing before the walk, so a long cleanup isn't
		// mistaken for a dead owner.
		RegisterEntry cleanupEntry = getDefaultEntry();
		writeRegistrationContract(cleanupEntry);
	
		long cleanupStartTime = System.currentTimeMillis();
		
		logger.info("Cleanup process started at: " + cleanupStartTime);
		logger.info("Scheduler id: " + SCHEDULER_ID);

		Path pathToBeDeleted = Paths.get(fileStorePath);

		DeleteFiles df = new DeleteFiles();
		try {
			// A missing store directory, like a file that goes or can't be read during the walk,
			// is skipped by visitFileFailed, which means there is nothing to clean there.
			Files.walkFileTree(pathToBeDeleted, df);
		} catch (NoSuchFileException e) { //Nothing to do here.
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		long cleanupEndTime = System.currentTimeMillis();
		// The real duration and next time replace the placeholders; the takeover grace in
		// cleanUpTempContent is twice this measured duration.
		cleanupEntry.setLastCleanupDuration(cleanupEndTime - cleanupStartTime);
		cleanupEntry.setNextCleanupTimestamp(cleanupEndTime + cleanupInterval);
		writeRegistrationContract(cleanupEntry);
		
		logger.info("Cleanup Duration: " + UnitFormat.time((cleanupEndTime - cleanupStartTime)));
		logger.info("Next cleanup process scheduled at: " + (cleanupEndTime + cleanupInterval));
	}

	private RegisterEntry getDefaultEntry() {
		RegisterEntry registerEntry = new RegisterEntry();
		registerEntry.setSchedulerId(SCHEDULER_ID);
		// The interval stands in for the unknown duration, which gives other schedulers a grace of
		// next time plus twice the interval.
		registerEntry.setLastCleanupDuration(cleanupInterval);
		registerEntry.setNextCleanupTimestamp(System.currentTimeMillis() + cleanupInterval);
		return registerEntry;
	}

	private boolean registerSheduler() {
		return writeRegistrationContract(getDefaultEntry());
	}

	private boolean writeRegistrationContract(RegisterEntry entry) {
		try {
			// Overwrites the whole file with the entry's JSON; returns false instead of throwing
			// so callers can react.
			objectMapper.writeValue(new File(schedulerContractPath), entry);
			return true;
		} catch (IOException e) {
			logger.error("Error writing scheduler contract:" + e.getMessage());
			return false;
		}
	}

	private RegisterEntry readRegistrationContract() {
		RegisterEntry entry = new RegisterEntry();
		try {
			// When the file can't be read or parsed, returns an empty entry that names no
			// scheduler and is long overdue, so the run takes the contract over.
			entry = objectMapper.readValue(new File(schedulerContractPath), RegisterEntry.class);
		} catch (IOException e) {
			logger.error("Error reading scheduler contract: " + e.getMessage());
		}
		return entry;
	}

	/**
	 * Deletes only regular files and leaves directories in place; its counters add up across the
	 * whole walk.
	 */
	private static class DeleteFiles extends SimpleFileVisitor<Path> {

		int deletedFileCount = 0; 
		long deletedFileSize = 0; 

		/**
		 * Taken once when the visitor is built, so every file in one walk is judged against the
		 * same cutoff.
		 */
		long currentTime = System.currentTimeMillis();

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
			// Deletes a file when its creation time plus the content age is before the cutoff. A
			// delete that fails is ignored and the file isn't counted.
			if (attr.creationTime().toMillis() + contentAgeMillisStatic < currentTime) {
				try {
					Files.deleteIfExists(file);
					deletedFileCount++;
					deletedFileSize += attr.size();
				} catch (IOException e) {} // Nothing to do here.
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) {
			// A file that fails is skipped like a failed delete, so the walk goes on.
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			// Runs after each directory, so nested directories log running totals rather than
			// per-directory figures.
			logger.info("Scheduler removed " + deletedFileCount + " files.");
			logger.info("Size of removed content: " + UnitFormat.size(deletedFileSize));
			Objects.requireNonNull(dir);
			if (exc != null) {
				throw exc;
			} else {
				return FileVisitResult.CONTINUE;
			}
		}
	}

}
