/*
 * Holds a return code and an optional cause from BaseResponse, plus a flat set of mutable
 * properties that a caller fills through setters after construction; no accessor computes
 * anything, each one only stores or returns a single field. A second group of getters exposes some
 * of the same fields under other names, so values written with setDescription, setFinalized,
 * setSequence, setEntries and setTimestamp are what getSerialNumber, hasSequenceNumber,
 * getSequenceNumber, getInfos and getGmtTime read back. The nested ResponseInfo holds per-entry
 * properties the same way, with its own aliasing getters, and is attached through setInfo and
 * setEntries.
 */
package app.response;

public class SyncResponse extends BaseResponse {
	
	/**
     * Instantiates a SyncResponse.
     *
     * @param retCode the ret code
     */
	public SyncResponse(int retCode) {
		// The cause stays null, and every other field keeps its Java default (0, false or null)
		// until a setter runs.
		super(retCode);
	}
	
	/**
     * Instantiates a SyncResponse.
     *
     * @param retCode the ret code
     * @param exception the exception
     */
	public SyncResponse(int retCode, Throwable exception) {
		// Only the return code and cause are set here; the properties below are filled in
		// afterwards through their setters.
		super(retCode, exception);
	}

	private byte mode;
     
	private boolean enabled;
	
	private byte category;
	
	private byte subtype;
	
	private byte level;
	
	private boolean aborted;
	
	private boolean verified;
	
	private boolean ready;

	private ResponseInfo info;
	
	/**
	 * options, version, mode, category, subtype, priority, retries and flags have setters but no
	 * getters here.
	 */
	private byte options;
    
    private byte version;
    
    private byte chunk;
    
    private byte phase;
    
    private boolean finalized;
    
    private byte code;

    private byte status;
    
    private String description;
    
    private boolean active;
    
    private boolean complete;
    
    private int index;
    
    private int total;
    
	private boolean needsSync;
	
	private byte priority;
	
	private boolean dirty;

	private byte retries;
	
	private byte extra;
	
	private byte flags;
	
	private byte sequence;

	private boolean done;
	
	private boolean valid;

	private boolean locked;

	private boolean checked;

	private boolean pending;
	
	/**
	 * Holds whatever array setEntries was given, by reference, and is null until setEntries is
	 * called.
	 */
	private ResponseInfo[] entries;

	private long timestamp;
	
	/**
	 * Set by setData from the caller's own array, not a copy, so later changes to that array show
	 * through getData.
	 */
	private byte[] data;

	private int size;
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * Assigns the given array directly, so this instance and the caller share one array object.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setRetries(byte retries) {
		this.retries = retries;
	}

	public void setExtra(byte extra) {
		this.extra = extra;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setPhase(byte phase) {
		this.phase = phase;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setSubtype(byte subtype) {
		this.subtype = subtype;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	public void setFinalized(boolean finalized) {
		this.finalized = finalized;
	}

	public void setChunk(byte chunk) {
		this.chunk = chunk;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public void setCategory(byte category) {
		this.category = category;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	/**
	 * Returns the same array object as getInfos; it is null if setEntries was never called.
	 */
	public ResponseInfo[] getEntries() {
		return entries;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The sequence number of the instance.
	 */
	public byte getSequence() {
		return sequence;
	}

	public byte getLevel() {
		return level;
	}
 
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public byte[] getData() {
		return data;
	}

	public void setCode(byte code) {
		this.code = code;
	}

	public byte getExtra() {
		return extra;
	}

	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}

	public int getTotal() {
		return total;
	}

	public int getIndex() {
		return index;
	}

	public byte getChunk() {
		return chunk;
	}

	public String getDescription() {
		return description;
	}

	public byte getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte getCode() {
		return code;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isFinalized() {
		return finalized;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isPending() {
		return pending;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;		
	}

	public void setInfo(ResponseInfo info) {
		this.info = info;		
	}

	public void setEntries(ResponseInfo[] entries) {
		this.entries = entries;		
	}

	public void setLevel(byte level) {
		this.level = level;	
	}

	public void setOptions(byte options) {
		this.options = options;		
	}

	public void setVersion(byte version) {
		this.version = version;
		
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	// The names the app reads the properties under.

	public String getSerialNumber() {
		// Reads the description field, so it returns whatever setDescription stored, or null if
		// nothing was stored.
		return description;
	}

	/**
	 * Only multi-device instances carry a sequence number.
	 */
	public boolean hasSequenceNumber() {
		// Reads the finalized flag, so it is false until setFinalized(true) is called.
		return finalized;
	}

	public byte getSequenceNumber() {
		// Returns the same byte as getSequence; byte is signed, so a stored (byte) 200 reads back
		// as -56.
		return sequence;
	}

	public ResponseInfo[] getInfos() {
		// Same field as getEntries, so both return the identical array object.
		return entries;
	}

	public long getGmtTime() {
		// Returns the value given to setTimestamp, or 0 if it was never set.
		return timestamp;
	}

	/**
	 * Static nested holder for one entry's properties; it keeps no reference to an enclosing
	 * SyncResponse, and the caller places instances into a response through setInfo or setEntries.
	 */
	public static class ResponseInfo {
		
		private byte type;

		private String label;

		private boolean confirmed;

		private boolean readOnly;

		private int count;

		private int offset;

		private boolean optional;

		private byte checksum;

		private byte[] rawBytes;

		private byte[] hashBytes;

		private long expiry;

		/**
		 * The event counter of the application.
		 */
		private long serial;

		private boolean enabled;

		private boolean required;

		private byte scope;

		private byte[] signature;

		private int length;

		private String name;

		private boolean locked;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;			
		}

		/**
		 * The dataLength argument is stored in the length field.
		 */
		public void setLength(int dataLength) {
			this.length = dataLength;			
		}

		public byte getChecksum() {
			return checksum;
		}

		public byte[] getHashBytes() {
			return hashBytes;
		}

		public byte[] getRawBytes() {
			return rawBytes;			
		}

		public long getSerial() {
			return serial;
		}

		public long getExpiry() {
			return expiry;
		}

		public byte getType() {
			return type;
		}

		public boolean isConfirmed() {
			return confirmed;
		}

		public boolean isRequired() {
			return required;
		}

		public boolean isLocked() {
			return locked;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setName(String name) {
			this.name = name;			
		}

		public void setOptional(boolean optional) {
			this.optional = optional;			
		}

		public void setSignature(byte[] signature) {
			this.signature = signature;			
		}

		public void setChecksum(byte checksum) {
			this.checksum = checksum;			
		}

		public void setHashBytes(byte[] hashBytes) {
			this.hashBytes = hashBytes;			
		}

		public void setRawBytes(byte[] rawBytes) {
			this.rawBytes = rawBytes;			
		}

		public void setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;			
		}

		public void setConfirmed(boolean confirmed) {
			this.confirmed = confirmed;			
		}

		public void setRequired(boolean required) {
			this.required = required;			
		}

		public void setExpiry(long expiry) {
			this.expiry = expiry;			
		}

		public void setOffset(int offset) {
			this.offset = offset;			
		}

		public void setType(byte type) {
			this.type = type;			
		}

		/**
		 * The argument is stored in serial, which both getSerial and getCounter return.
		 */
		public void setSerial(long secret) {
			this.serial = secret;			
		}

		public void setLabel(String label) {
			this.label = label;			
		}

		public void setScope(byte scope) {
			this.scope = scope;			
		}

		/**
		 * The size argument is stored in the count field.
		 */
		public void setCount(int size) {
			this.count = size;			
		}

		public void setLocked(boolean locked) {
			this.locked = locked;		
		}

		// The names the app reads an application's properties under.

		public boolean isActive() {
			// Returns the same enabled flag as isEnabled, as set by setEnabled.
			return enabled;
		}

		public boolean isTimeBased() {
			// Reads the required flag, so only setRequired changes this result.
			return required;
		}

		public boolean hasCounter() {
			// Reads the confirmed flag, so only setConfirmed changes this result.
			return confirmed;
		}

		public long getCounter() {
			// Returns the serial field, the same value as getSerial.
			return serial;
		}

		public byte getApplicationIndex() {
			// Returns the type byte stored by setType.
			return type;
		}

		public byte getDataFieldCount() {
			// Returns the checksum byte stored by setChecksum; byte is signed, so a count above
			// 127 reads back negative unless the caller masks it with 0xFF (for example, 200 comes
			// back as -56).
			return checksum;
		}

		public byte[] getMinimumLengths() {
			// Returns the rawBytes array itself, the same object as getRawBytes, or null if
			// setRawBytes was never called.
			return rawBytes;
		}
		
	}


	
}
