/* Stand-in for the host program: only what the plug-in calls. */
package net.catcloud.plugin.util;

/** A version "major.minor.patch"; missing or empty parts read as 0. */
public class SemanticVersion {
	private final int major;
	private final int minor;
	private final int patch;

	public SemanticVersion(String version) {
		int[] parts = new int[3];
		String[] split = version == null ? new String[0] : version.trim().split("\\.");
		for (int i = 0; i < 3 && i < split.length; i++) {
			parts[i] = split[i].isEmpty() ? 0 : Integer.parseInt(split[i]);
		}
		major = parts[0];
		minor = parts[1];
		patch = parts[2];
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	/** Whether this version is later than the other. */
	public boolean after(SemanticVersion other) {
		if (major != other.major) {
			return major > other.major;
		}
		if (minor != other.minor) {
			return minor > other.minor;
		}
		return patch > other.patch;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SemanticVersion)) {
			return false;
		}
		SemanticVersion v = (SemanticVersion) o;
		return major == v.major && minor == v.minor && patch == v.patch;
	}

	@Override
	public int hashCode() {
		return (major * 1000 + minor) * 1000 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
