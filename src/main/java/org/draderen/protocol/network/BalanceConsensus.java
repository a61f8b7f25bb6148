/*
 * Groups per-node balance replies for one requested address and picks the single largest agreeing
 * group. The constructor copies the address and drops failed replies. It also drops replies whose
 * reported address hex does not start with the hex of the requested address's first Tag.OFFSET
 * bytes, then buckets the rest by the pair of reported address hex and balance. The biggest bucket
 * becomes the consensus unless another bucket has the same size, in which case the result is
 * unsuccessful, with null consensus values and an empty consensus list. All state is fixed in the
 * constructor, and the getters hand out copies of byte arrays and unmodifiable lists.
 */
package org.draderen.protocol.network;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.network.node.NodeBalance;

public class BalanceConsensus {

  /**
   * Shared empty list used when there is no single largest group, so getConsensusSize returns 0
   * instead of failing on null.
   */
  private static final List<NodeBalance> UNMODIFIABLE_EMPTY_CONSENSUS =
      Collections.unmodifiableList(new ArrayList<>());

  /**
   * Fixed-size buffer; the constructor rejects any other input length, so the copy always fills it
   * exactly.
   */
  private final byte[] requestedAddress = new byte[2208];
  private final String requestedAddressHex;
  private final byte[] addressConsensus;
  private final String addressConsensusHex;
  private final BigInteger balanceConsensus;

  private final boolean unanimous;
  private final List<NodeBalance> balances;
  private final List<NodeBalance> consensusBalances;
  private final boolean success;

  public BalanceConsensus(byte[] requestedAddress, List<NodeBalance> balances) {
    if (requestedAddress.length != 2208) {
      throw new IllegalArgumentException("Invalid address length");
    }
    System.arraycopy(requestedAddress, 0, this.requestedAddress, 0, this.requestedAddress.length);
    if (!Arrays.equals(requestedAddress, this.requestedAddress)) {
      // should be impossible
      throw new IllegalStateException("Addresses mismatch");
    }
    // Only this leading part of the address is matched: a reply whose address differs after the
    // first Tag.OFFSET bytes still counts, but it forms its own group.
    String requestedHead = Utils.bytesToHex(Arrays.copyOf(this.requestedAddress, Tag.OFFSET));
    this.requestedAddressHex = Utils.bytesToHex(this.requestedAddress);
    // Keeps every reply, failed and filtered ones included, so the unanimity test below compares
    // against the full count.
    this.balances = Collections.unmodifiableList(new ArrayList<>(balances));

    // Two replies share a group only when both the address hex and the balance are equal; for the
    // same address, balances 100 and 100 join one group, while 100 and 101 form two.
    Map<Pair, List<NodeBalance>> groups = new HashMap<>();
    for (NodeBalance nb : this.balances) {
      if (!nb.isSuccessful()) {
        // failed
        continue;
      }
      if (!nb.getAddressHex().startsWith(requestedHead)) {
        // ignore
        continue;
      }
      Pair pair = new Pair(nb.getAddressHex(), nb.getBalance());
      List<NodeBalance> group = groups.computeIfAbsent(pair, k -> new ArrayList<>());
      group.add(nb);
    }

    // check if unanimous (only one consensus, all nodes are included in the consensus)
    this.unanimous =
        ((groups.size() == 1) && (groups.entrySet().iterator().next().getValue().size() == this.balances.size()));

    // check for a single max consensus (balance & hot address)
    Map.Entry<Pair, List<NodeBalance>> largest = null;
    // The tie flag is set only when a group matches the current largest and is cleared when a
    // bigger one appears, so the result does not depend on HashMap order: sizes 2,2,3 give largest
    // 3 with no tie, while sizes 3,2,3 end tied and give no consensus.
    boolean tie = false;
    for (Map.Entry<Pair, List<NodeBalance>> entry : groups.entrySet()) {
      if (largest == null || entry.getValue().size() > largest.getValue().size()) {
        largest = entry;
        tie = false;
      } else if (entry.getValue().size() == largest.getValue().size()) {
        tie = true;
      }
    }
    if (tie) {
      // operation failed, we have multiple maximum values
      largest = null;
    }

    // Also reached when no group exists at all, for example when every reply failed or none
    // matched the requested prefix.
    if (largest == null) {
      this.success = false;
      this.addressConsensus = null;
      this.addressConsensusHex = null;
      this.balanceConsensus = null;
      this.consensusBalances = UNMODIFIABLE_EMPTY_CONSENSUS;
    } else {
      this.success = true;
      this.addressConsensusHex = largest.getKey().address;
      // The byte form is decoded from the winning hex key, not taken from any single node reply.
      this.addressConsensus = Utils.hexToBytes(this.addressConsensusHex);
      this.balanceConsensus = largest.getKey().balance;
      this.consensusBalances = Collections.unmodifiableList(largest.getValue());
    }

  }

  public byte[] getRequestedAddress() {
    if (this.requestedAddress == null) {
      return null;
    }
    return Arrays.copyOf(this.requestedAddress, this.requestedAddress.length);
  }

  public String getRequestedAddressHex() {
    return this.requestedAddressHex;
  }

  public List<NodeBalance> getNodeBalances() {
    return this.balances;
  }

  public byte[] getAddressConsensus() {
    if (this.addressConsensus == null) {
      return null;
    }
    return Arrays.copyOf(this.addressConsensus, this.addressConsensus.length);
  }

  public String getAddressConsensusHex() {
    return this.addressConsensusHex;
  }

  public BigInteger getBalanceConsensus() {
    return this.balanceConsensus;
  }

  /**
   * Size of the winning group; 0 when the consensus failed.
   */
  public int getConsensusSize() {
    return this.consensusBalances.size();
  }

  public List<NodeBalance> getConsensusNodeBalances() {
    return this.consensusBalances;
  }

  public boolean isUnanimous() {
    return this.unanimous;
  }

  public boolean isSuccessful() {
    return this.success;
  }

  @Override
  public String toString() {
    return "balance consensus=" + this.balanceConsensus + ", consensus size="
        + this.consensusBalances.size() + ", unanimous=" + this.unanimous;
  }

  /**
   * Grouping key built from a reported address hex and balance; its hash is computed once in the
   * constructor, since both fields are final.
   */
  private static class Pair {
    private final String address;
    private final BigInteger balance;
    private final int hash;

    public Pair(String address, BigInteger balance) {
      this.address = address;
      this.balance = balance;
      this.hash = (this.address == null ? 0 : this.address.hashCode())
          + (this.balance == null ? 0 : this.balance.hashCode());
    }

    @Override
    public int hashCode() {
      return this.hash;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Pair) {
        Pair pair = (Pair) o;
        // BigInteger equality is by value, so equal balances from different nodes match.
        return (this.address.equals(pair.address) && this.balance.equals(pair.balance));
      }
      return super.equals(o);
    }

  } // Pair

}
