package com.elrorio.inet.ssh.util;

import com.elrorio.util.Parameters;

import java.io.Serializable;
import java.net.InetAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collection of known SSH host entries with their public keys.
 */
public class SshHostKeys implements Serializable {

	private Map<InetAddress, List<Entry>> entries = new ConcurrentHashMap<InetAddress, List<Entry>>();

	/**
	 * Constructs instance of the SSH host keys from a list of host key entries.
	 *
	 * @param entries host key entries
	 */
	public SshHostKeys(Entry... entries) {
		set(entries);
	}

	/**
	 * Sets host keys for host entries.
	 * <p>
	 * This will add specified keys to the collection.
	 * Already set keys will be preserved.
	 *
	 * @param entries host key entries
	 * @return instance of the SSH host keys
	 */
	public SshHostKeys set(Entry... entries) {
		for (Entry entry : entries) {
			List<Entry> hostEntries = this.entries.get(entry.host);
			if (hostEntries == null) {
				hostEntries = new LinkedList<Entry>();
				this.entries.put(entry.host, hostEntries);
			}
			hostEntries.add(entry);
		}
		return this;
	}

	/**
	 * Adds a known public key for the specified host.
	 *
	 * @param host host that provides specified key, not null
	 * @param key  public key of the host, not null
	 * @return instance of the SSH host keys
	 */
	public SshHostKeys put(InetAddress host, PublicKey key) {
		Entry entry = Entry.entryFor(host, key);
		set(entry);
		return this;
	}

	/**
	 * Adds a known public key fingerprint for the specified host.
	 *
	 * @param host           host that provides fingerprinted key, not null
	 * @param keyFingerprint public key fingerprint of the host, not null
	 * @return instance of the SSH host keys
	 */
	public SshHostKeys put(InetAddress host, String keyFingerprint) {
		Entry entry = new Entry(host, null, keyFingerprint);
		set(entry);
		return this;
	}

	/** Same as {@link #put(InetAddress, String)}. */
	public SshHostKeys addKey(InetAddress host, String keyFingerprint) {
		return put(host, keyFingerprint);
	}

	/**
	 * Removes a known public key for the specified host.
	 *
	 * @param host host that provides specified key, not null
	 * @param key  public key of the host, not null
	 * @return instance of the SSH host keys
	 */
	public SshHostKeys remove(InetAddress host, PublicKey key) {
		List<Entry> hostEntries = entries.get(host);
		if (hostEntries == null) {
			return this;
		}
		for (Entry entry : hostEntries) {
			if (entry.key != null && entry.key.equals(key)) {
				hostEntries.remove(entry);
				break;
			}
		}
		if (hostEntries.isEmpty()) {
			entries.remove(host);
		}
		return this;
	}

	/**
	 * Removes a known public key fingerprint for the specified host.
	 *
	 * @param host           host that provides fingerprinted key, not null
	 * @param keyFingerprint public key fingerprint of the host, not null
	 * @return instance of the SSH host keys
	 */
	public SshHostKeys remove(InetAddress host, String keyFingerprint) {
		List<Entry> hostEntries = entries.get(host);
		if (hostEntries == null) {
			return this;
		}
		for (Entry entry : hostEntries) {
			if (entry.fingerprint.equals(keyFingerprint)) {
				hostEntries.remove(entry);
				break;
			}
		}
		if (hostEntries.isEmpty()) {
			entries.remove(host);
		}
		return this;
	}

	/** Same as {@link #remove(InetAddress, String)}. */
	public void removeKey(InetAddress host, String keyFingerprint) {
		remove(host, keyFingerprint);
	}

	/**
	 * Removes all known host keys.
	 */
	public void clear() {
		entries.clear();
	}

	/**
	 * Returns known hosts.
	 *
	 * @return list of hosts
	 */
	public Collection<InetAddress> hosts() {
		return entries.keySet();
	}

	/** Returns an iterator over {@link #hosts()}. */
	public Iterator getHosts() {
		return hosts().iterator();
	}

	/**
	 * Returns list of host key entries known for the specified host.
	 *
	 * @param host host to retrieve keys for
	 * @return list of host key entries
	 */
	public Collection<Entry> entriesOf(InetAddress host) {
		List<Entry> hostEntries = entries.get(host);
		return hostEntries != null ? hostEntries : Collections.<Entry>emptyList();
	}

	/** Returns an iterator over {@link #fingerprintsOf(InetAddress)}. */
	public Iterator<String> getKeys(InetAddress host) {
		return fingerprintsOf(host).iterator();
	}

	/**
	 * Returns list of public keys known for the specified host.
	 *
	 * @param host host to retrieve public keys for
	 * @return list of public keys
	 */
	public List<PublicKey> keysOf(InetAddress host) {
		List<PublicKey> keys = new ArrayList<PublicKey>();
		for (Entry entry : entriesOf(host)) {
			if (entry.key != null) {
				keys.add(entry.key);
			}
		}
		return keys;
	}

	/**
	 * Returns list of public key fingerprints known for the specified host.
	 *
	 * @param host host to retrieve public key fingerprints for
	 * @return list of public key fingerprints
	 */
	public List<String> fingerprintsOf(InetAddress host) {
		List<String> fingerprints = new ArrayList<String>();
		for (Entry entry : entriesOf(host)) {
			fingerprints.add(entry.fingerprint);
		}
		return fingerprints;
	}

	/**
	 * Tests whether the specified host public key is known for the host.
	 *
	 * @param host host to test public key for
	 * @param key  public key to test
	 * @return <code>true</code> if public key is known, <code>false</code> otherwise
	 */
	public boolean contains(InetAddress host, PublicKey key) {
		String fingerprint = KeyFingerprintFormat.format(key);
		for (Entry entry : entriesOf(host)) {
			if (key.equals(entry.key) || (entry.key == null && fingerprint.equals(entry.fingerprint))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "SshHostKeys {entries=" + entries + '}';
	}

	/**
	 * Host key entry.
	 * <p>
	 * Contains host address and public key or public key fingerprint.
	 */
	public static class Entry implements Serializable {

		public final InetAddress host;

		public final PublicKey key;

		public final String fingerprint;

		/**
		 * Constructs instance of the host key entry for the specified host and public key.
		 *
		 * @param host host associated with the provided key
		 * @param key  public key
		 * @return key entry
		 */
		public static Entry entryFor(InetAddress host, PublicKey key) {
			return new Entry(host, key, KeyFingerprintFormat.format(key));
		}

		/**
		 * Constructs instance of the host key entry for the specified host and public or fingerprinted key.
		 *
		 * @param host        host associated with the provided key, not null
		 * @param key         public key, may be null
		 * @param fingerprint public key fingerprint, not null
		 */
		public Entry(InetAddress host, PublicKey key, String fingerprint) {
			Parameters.assertNotNull(host);
			this.host = host;
			this.key = key;
			Parameters.assertNotNull(fingerprint);
			this.fingerprint = fingerprint;
		}

		@Override
		public String toString() {
			return "Entry {key=" + key + ", fingerprint='" + fingerprint + '\'' + '}';
		}
	}
}
