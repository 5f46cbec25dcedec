package com.ralvidex.nbr.controller.state;

/**
 * What a run knows of one disk or folder: where it is read from and written to, its differential
 * base, and how far its transfer got.
 */
public class DiskState {

	/** What to do with the disk's differential base on this run. */
	public enum DiffBaseAction { NONE, USE, REBUILD, DISCARD }

	/**
	 * The uuid is the key under which ExecutionState stores the disk.
	 */
	private final String uuid;
	private final String label;
	private final String sourceCurrent;
	private final String targetCurrent;
	private final long capacity;
	/**
	 * Starts as the source current path and is final, so it never changes.
	 */
	private final String sourceBase;
	private String targetBase;
	private String baseId;
	/**
	 * NONE until a run chooses another action.
	 */
	private DiffBaseAction baseAction = DiffBaseAction.NONE;
	/**
	 * Starts at 0, so a first transfer begins at the start of the disk.
	 */
	private long nextSector;
	/**
	 * -1 until a tag is set, so no protocol tag matches it before then.
	 */
	private int tag = -1;
	private boolean processed;
	private boolean hasChanges;
	private boolean skip;

	public DiskState(String uuid, String label, String sourceCurrent, String targetCurrent, long capacity) {
		this.uuid = uuid;
		this.label = label;
		this.sourceCurrent = sourceCurrent;
		this.targetCurrent = targetCurrent;
		this.capacity = capacity;
		this.sourceBase = sourceCurrent;
	}

	public String getUuid() {
		return uuid;
	}

	public String getLabel() {
		return label;
	}

	public String getSourceCurrent() {
		return sourceCurrent;
	}

	public String getTargetCurrent() {
		return targetCurrent;
	}

	public long getCapacity() {
		return capacity;
	}

	public String getSourceBase() {
		return sourceBase;
	}

	public String getTargetBase() {
		return targetBase;
	}

	public void setTargetBase(String targetBase) {
		this.targetBase = targetBase;
	}

	/** The id of the disk's differential base, empty when it has none. */
	public String getBaseId() {
		// A stored null reads as "", so "never set" and "set to null" look the same.
		return null == baseId ? "" : baseId;
	}

	public void setBaseId(String baseId) {
		this.baseId = baseId;
	}

	public DiffBaseAction getBaseAction() {
		return baseAction;
	}

	public void setBaseAction(DiffBaseAction baseAction) {
		this.baseAction = baseAction;
	}

	public long getNextSector() {
		return nextSector;
	}

	public void setNextSector(long nextSector) {
		// Progress statuses overwrite this, and updateRequest sends it as the pair's sector on a
		// retry.
		this.nextSector = nextSector;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean hasChanges() {
		return hasChanges;
	}

	public void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}

	public boolean shouldSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}
}
