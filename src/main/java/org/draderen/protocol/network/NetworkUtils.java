/*
 * Static network helpers that talk to nodes through a fresh Session for each request. They
 * download and parse core IP lists into host strings and Node objects, ask nodes for peers, and
 * broadcast a transaction with pacing between nodes. They also query state, balance and tag
 * resolution across a list of nodes, feeding each reply or failure into a consensus object and
 * returning early once enough nodes agree. Every query retries only on SocketTimeoutException,
 * sleeping TIMEOUT_SLEEP between attempts. The crawlers map, mapParallel and random walk the peer
 * graph recursively, bounded by depth, size and, for mapping, a deadline.
 */
package org.draderen.protocol.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.draderen.protocol.Datagram;
import org.draderen.protocol.Operation;
import org.draderen.protocol.Session;
import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.network.node.Node;
import org.draderen.protocol.network.node.NodeBalance;
import org.draderen.protocol.network.node.NodeImpl;
import org.draderen.protocol.network.node.NodeResolve;
import org.draderen.protocol.network.node.NodeState;

public abstract class NetworkUtils {

  /**
   * Milliseconds to wait before retrying after a socket timeout.
   */
  private static final long TIMEOUT_SLEEP = 1000L;

  /**
   * Returns the raw response body. On a non-200 status the error body, or the normal body when no
   * error stream exists, is read fully so it can be put into the thrown exception message.
   */
  public static byte[] downloadCoreipList(URL providerUrl) throws Exception {
    InputStream is = null;
    try {
      HttpURLConnection con = (HttpURLConnection) providerUrl.openConnection();
      int responseCode = con.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        is = con.getErrorStream();
        if (is == null) {
          is = con.getInputStream();
        }
      } else {
        is = con.getInputStream();
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read = 0;
      while ((read = is.read(buffer, 0, buffer.length)) > -1) {
        baos.write(buffer, 0, read);
      }
      is.close();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        throw new Exception(
            "HTTP error " + responseCode + " - " + new String(baos.toByteArray(), StandardCharsets.UTF_8));
      }
      return baos.toByteArray();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Decodes the bytes as UTF-8 and applies the line parser below.
   */
  public static <D extends Collection<String>> D parseNodes(byte[] coreIpLst, D destination)
      throws IOException {
    return parseNodes(new String(coreIpLst, StandardCharsets.UTF_8), destination);
  }

  /**
   * Takes the first whitespace-separated token of each line as a host. Lines whose first token
   * starts with # and blank lines are skipped, and entries are added to destination in file order.
   */
  public static <D extends Collection<String>> D parseNodes(String coreIpLst, D destination)
      throws IOException {
    try (Scanner scanner = new Scanner(coreIpLst)) {
      while (scanner.hasNextLine()) {
        final String line = scanner.nextLine();
        final String[] buffer = line.trim().split("( +)|(\t+)");
        if (buffer.length < 1) {
          continue;
        }
        String ip = buffer[0];
        if (ip.startsWith("#") || ip.isEmpty()) {
          continue; // ignore
        }
        destination.add(ip);
      }
    }
    return destination;
  }

  /**
   * Creates one NodeImpl per non-null, non-empty host, trimmed, all sharing the given port.
   */
  public static <D extends Collection<Node>> D parseNodes(List<String> coreIps, int port,
      D destination) {
    for (String ip : coreIps) {
      if (ip == null || ip.isEmpty()) {
        continue;
      }
      Node node = new NodeImpl(ip.trim(), port);
      destination.add(node);
    }
    return destination;
  }


  /**
   * Sends one GetIPList request per attempt on a new Session and adds the parsed peer hosts to
   * destination. Only SocketTimeoutException is retried, so retriesOnTimeout 2 allows at most 3
   * attempts; any other error, and an interrupt during the sleep, goes straight to the caller.
   */
  public static <D extends Collection<String>> D peers(Node node, Duration socketTimeout,
      Duration readTimeout, int retriesOnTimeout, Logger log, D destination)
      throws IOException, Exception {
    final Datagram ipRequest = new Datagram();
    ipRequest.setOperation(Operation.GetIPList);
    int attempt = 0;
    while (true) {
      try {
        attempt += 1;

        final Datagram ipResponse;
        // try-with-resources closes the session even when connect or send throws.
        try (Session session = new Session(node.getHost(), node.getPort(), Utils.ID_SUPPLIER, log)) {
          session.connect(socketTimeout, readTimeout);
          ipResponse = session.send(ipRequest);
        }

        final List<String> peers = Datagram.parseIps(ipResponse, new ArrayList<>());

        destination.addAll(peers);
        break;

      } catch (SocketTimeoutException e) {
        if (attempt > retriesOnTimeout) {
          throw e;
        }
        Thread.sleep(TIMEOUT_SLEEP);
      }
    }

    return destination;
  }


  /**
   * Uses the full node count as target, so the early return happens only when every node agrees.
   */
  public static StateConsensus state(List<Node> nodes, Duration socketTimeout, Duration readTimeout,
      int retriesOnTimeout, Supplier<LocalDateTime> clock, Logger log) {
    return state(nodes, nodes.size(), socketTimeout, readTimeout, retriesOnTimeout, clock, log);
  }


  /**
   * Queries nodes in list order and records each reply or failure as a NodeState. Once at least
   * targetConsensusSize states exist, after each successful reply it builds a StateConsensus over
   * all of them, failed ones included, and returns it as soon as the consensus size reaches the
   * target; otherwise the final consensus covers every node queried.
   */
  public static StateConsensus state(List<Node> nodes, int targetConsensusSize,
      Duration socketTimeout, Duration readTimeout, int retriesOnTimeout,
      Supplier<LocalDateTime> clock, Logger log) {

    final Datagram ipRequest = new Datagram();
    // GetIPList is used here only because its response carries the block height and weight read
    // below.
    ipRequest.setOperation(Operation.GetIPList);

    final List<NodeState> states = new ArrayList<>();
    for (Node node : nodes) {
      try {
        int attempt = 0;
        while (true) {
          try {
            attempt += 1;

            Datagram ipResponse;
            try (Session session = new Session(node.getHost(), node.getPort(), Utils.ID_SUPPLIER, log)) {
              session.connect(socketTimeout, readTimeout);
              ipResponse = session.send(ipRequest);
            }

            final BigInteger height = ipResponse.getCurrentBlockHeight();
            final BigInteger weight = Datagram.parseWeight(ipResponse);
            final NodeState nodeState = new NodeState(node, height, weight, clock.get());
            states.add(nodeState);

            // Example with target 3: replies A, A, B give three states but a smaller consensus, so
            // querying goes on; a fourth A can then reach 3 and return.
            if (states.size() >= targetConsensusSize) {
              StateConsensus consensus = new StateConsensus(states);
              if (consensus.getConsensusSize() >= targetConsensusSize) {
                return consensus;
              }
            }

            break;

          } catch (SocketTimeoutException e) {
            if (attempt > retriesOnTimeout) {
              throw e;
            }
            Thread.sleep(TIMEOUT_SLEEP);
          }
        } // while

      } catch (Exception e) {
        if (log != null) {
          log.warning(
              "Error while requesting peer list from [" + node + "] - " + Utils.formatException(e));
        }
        // A node that keeps timing out past its retries, or fails in any other way, still gets a
        // failed entry, so it counts toward the total passed to StateConsensus.
        states.add(NodeState.failed(node, clock.get()));
        if (e instanceof InterruptedException) {
          // The interrupt ends the queries and is kept for the caller.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    return new StateConsensus(states);
  }


  /**
   * Sends the same transaction to each node on its own Session, with timeout retries as in the
   * queries. Returns how many nodes took it without an exception; failures are logged at fine
   * level and skipped.
   */
  public static <N extends Node, R extends Collection<N>> int send(Datagram transaction, R nodes,
      Duration socketTimeout, Duration readTimeout, int retriesOnTimeout, Logger log) {

    // Spreads sends over about 10 seconds, with at most 3 seconds per node: 2 nodes give 5000
    // capped to 3000 ms, 5 nodes give 2000 ms, 20 nodes give 500 ms.
    long delay = Math.min(3000, 10000 / nodes.size());
    int send = 0;
    int count = 0;
    for (Node node : nodes) {
      try {
        long start = System.currentTimeMillis();
        int attempt = 0;
        while (true) {
          try {
            attempt += 1;

            try (Session session = new Session(node.getHost(), node.getPort(), Utils.ID_SUPPLIER, log)) {
              session.connect(socketTimeout, readTimeout);
              session.send(transaction);
            }
            break;

          } catch (SocketTimeoutException e) {
            if (attempt > retriesOnTimeout) {
              throw e;
            }
            Thread.sleep(TIMEOUT_SLEEP);
          }
        }

        long end = System.currentTimeMillis();
        long sleep = delay - (end - start);
        // Pads each send, retries included, up to the delay, but not after the last node; count
        // tracks position so this holds even when earlier sends failed.
        if (sleep > 0 && count < nodes.size() - 1) {
          Thread.sleep(sleep);
        }

        send += 1;
      } catch (Exception e) {
        if (log != null) {
          log.fine(
              "Failed to send transaction to [" + node.getHost() + ":" + node.getPort() + "] - "
                  + e.getMessage());
        }
        if (e instanceof InterruptedException) {
          // The interrupt ends the sends and is kept for the caller.
          Thread.currentThread().interrupt();
          break;
        }
      }
      count += 1;
    }
    return send;
  }


  /**
   * Uses the full node count as target, so the early return happens only when every node agrees.
   */
  public static BalanceConsensus balance(byte[] address, List<Node> nodes, Duration socketTimeout,
      Duration readTimeout, int retriesOnTimeout, Supplier<LocalDateTime> clock, Logger log) {
    return balance(address, nodes, nodes.size(), socketTimeout, readTimeout, retriesOnTimeout,
        clock, log);
  }


  /**
   * Same query loop as state, but with a Balance request and NodeBalance results grouped by
   * BalanceConsensus.
   */
  public static BalanceConsensus balance(byte[] address, List<Node> nodes, int targetConsensusSize,
      Duration socketTimeout, Duration readTimeout, int retriesOnTimeout,
      Supplier<LocalDateTime> clock, Logger log) {

    if (address.length != 2208) {
      throw new IllegalArgumentException("Invalid address length");
    }

    final Datagram balanceRequest = new Datagram();
    // The queried address goes in the source field of the request.
    balanceRequest.setSourceAddress(address);
    balanceRequest.setOperation(Operation.Balance);

    final List<NodeBalance> balances = new ArrayList<>();
    for (Node node : nodes) {
      try {
        int attempt = 0;
        while (true) {
          try {
            attempt += 1;

            Datagram balanceResponse;
            try (Session session = new Session(node.getHost(), node.getPort(), Utils.ID_SUPPLIER, log)) {
              session.connect(socketTimeout, readTimeout);
              balanceResponse = session.send(balanceRequest);
            }

            final BigInteger balance = Datagram.parseBalance(balanceResponse);
            // A negative balance is raised as an error, so the outer catch records this node as
            // failed.
            if (balance.signum() < 0) {
              throw new IllegalStateException("Balance cannot be negative");
            }
            final BigInteger height = balanceResponse.getCurrentBlockHeight();
            final BigInteger weight = Datagram.parseWeight(balanceResponse);
            // The node's own reported address is kept so BalanceConsensus can match its prefix and
            // group by it.
            final byte[] balanceAddress = balanceResponse.getSourceAddress();
            final NodeBalance nodeBalance =
                new NodeBalance(node, balanceAddress, balance, height, weight, clock.get());
            balances.add(nodeBalance);

            if (balances.size() >= targetConsensusSize) {
              BalanceConsensus consensus = new BalanceConsensus(address, balances);
              if (consensus.getConsensusSize() >= targetConsensusSize) {
                return consensus;
              }
            }

            break;

          } catch (SocketTimeoutException e) {
            if (attempt > retriesOnTimeout) {
              throw e;
            }
            Thread.sleep(TIMEOUT_SLEEP);
          }
        } // while

      } catch (Exception e) {
        if (log != null) {
          log.warning(
              "Error while requesting balance from [" + node + "] - " + Utils.formatException(e));
        }
        // Failed entries carry the requested address, since the node gave none.
        balances.add(NodeBalance.failed(node, address, clock.get()));
        if (e instanceof InterruptedException) {
          // The interrupt ends the queries and is kept for the caller.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    return new BalanceConsensus(address, balances);
  }


  public static ResolveConsensus resolve(byte[] tag, List<Node> nodes, Duration socketTimeout,
      Duration readTimeout, int retriesOnTimeout, Supplier<LocalDateTime> clock, Logger log) {
    return resolve(tag, nodes, nodes.size(), socketTimeout, readTimeout, retriesOnTimeout, clock,
        log);
  }


  /**
   * Same query loop as state, resolving a tag to an address and balance with NodeResolve results
   * grouped by ResolveConsensus.
   */
  public static ResolveConsensus resolve(byte[] tag, List<Node> nodes, int targetConsensusSize,
      Duration socketTimeout, Duration readTimeout, int retriesOnTimeout,
      Supplier<LocalDateTime> clock, Logger log) {

    if (!Tag.isValid(tag)) {
      throw new IllegalArgumentException("Invalid tag");
    }
    final byte[] localTag = new byte[Tag.LENGTH];
    System.arraycopy(tag, 0, localTag, 0, localTag.length);
    // Arrays.equals also compares lengths, so a tag longer than Tag.LENGTH is rejected here.
    if (!Arrays.equals(tag, localTag)) {
      throw new IllegalStateException("Tag mismatch");
    }

    // The Resolve request carries the tag inside a destination address built with Tag.tag on a
    // fresh buffer of the address length.
    final byte[] dummyAddress = Tag.tag(new byte[2208], tag);
    final Datagram resolveRequest = new Datagram();
    resolveRequest.setDestinationAddress(dummyAddress);
    resolveRequest.setOperation(Operation.Resolve);

    final List<NodeResolve> resolves = new ArrayList<>();
    for (Node node : nodes) {
      try {
        int attempt = 0;
        while (true) {
          try {
            attempt += 1;

            final Datagram resolveResponse;
            try (Session session = new Session(node.getHost(), node.getPort(), Utils.ID_SUPPLIER, log)) {
              session.connect(socketTimeout, readTimeout);
              resolveResponse = session.send(resolveRequest);
            }

            final byte[] address = Datagram.parseTagResolved(resolveResponse);
            final BigInteger balance = Datagram.parseTagResolvedBalance(resolveResponse);
            // A null address is kept as an unresolved answer; only a returned address is checked,
            // and one whose tag differs is recorded as a failed node.
            if (address != null) {
              byte[] resolvedTag = Tag.getTag(address);
              if (!Arrays.equals(resolvedTag, tag)) {
                throw new Exception("Returned tag is not the requested one (rogue node)");
              }
            }
            final BigInteger height = resolveResponse.getCurrentBlockHeight();
            final BigInteger weight = Datagram.parseWeight(resolveResponse);
            final NodeResolve nodeResolve =
                new NodeResolve(node, tag, address, balance, height, weight, clock.get());
            resolves.add(nodeResolve);

            if (resolves.size() >= targetConsensusSize) {
              ResolveConsensus consensus = new ResolveConsensus(tag, resolves);
              if (consensus.getConsensusSize() >= targetConsensusSize) {
                return consensus;
              }
            }

            break;

          } catch (SocketTimeoutException e) {
            if (attempt > retriesOnTimeout) {
              throw e;
            }
            Thread.sleep(TIMEOUT_SLEEP);
          }
        } // while

      } catch (Exception e) {
        if (log != null) {
          log.warning(
              "Error while resolving tag from [" + node + "] - " + Utils.formatException(e));
        }
        resolves.add(NodeResolve.failed(node, tag, clock.get()));
        if (e instanceof InterruptedException) {
          // The interrupt ends the queries and is kept for the caller.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    return new ResolveConsensus(tag, resolves);
  }


  /**
   * Crawls the peer graph sequentially, depth first, from each bootstrap node in turn, and
   * collects every node that answered GetIPList. It stops starting new branches once maxSize nodes
   * are collected or allowedTime has passed; a branch in progress checks the same limits before
   * each descent.
   */
  public static <N extends Collection<Node>, D extends Collection<Node>> D map(N bootstrap,
      int maxDepth, int maxSize, Duration socketTimeout, Duration readTimeout, int retriesOnTimeout,
      D destination, Duration allowedTime, Logger log) {
    final long exitTime = System.currentTimeMillis() + allowedTime.toMillis();
    final List<Node> nodes = new ArrayList<>(bootstrap);
    final List<Node> network = new ArrayList<>();
    for (Node node : nodes) {
      // Each bootstrap branch gets a fresh visited list, while network is shared, so a node
      // reached again in a later branch is queried again but listed once.
      mapBranch(node, 1, maxDepth, maxSize, socketTimeout, readTimeout, retriesOnTimeout,
          new ArrayList<>(), network, exitTime, log);
      // stop if network size reached the maximum or we exhausted the allowed time
      if (network.size() >= maxSize || System.currentTimeMillis() >= exitTime) {
        break;
      }
    }

    destination.addAll(network);
    return destination;
  }


  /**
   * Like map, but crawls each bootstrap branch on its own thread, all adding to the same network
   * list under its lock. It waits for every thread before filling destination, and an interrupt
   * during the wait is thrown before destination is touched.
   */
  public static <N extends Collection<Node>, D extends Collection<Node>> D mapParallel(
      N bootstrap, int maxDepth, int maxSize, Duration socketTimeout, Duration readTimeout,
      int retriesOnTimeout, D destination, Duration allowedTime, Logger log)
      throws InterruptedException {
    final long exitTime = System.currentTimeMillis() + allowedTime.toMillis();
    final List<Node> nodes = new ArrayList<>(bootstrap);
    final List<Node> network = new ArrayList<>();
    final List<Thread> threads = new ArrayList<>();
    for (Node node : nodes) {
      Thread t = new Thread() {

        @Override
        public void run() {
          mapBranch(node, 1, maxDepth, maxSize, socketTimeout, readTimeout, retriesOnTimeout,
              new ArrayList<>(), network, exitTime, log);
          // stop if network size reached the maximum or we exhausted the allowed time
          if (network.size() >= maxSize) {
            return;
          }
          if (System.currentTimeMillis() >= exitTime) {
            return;
          }
        }

      };
      t.start();
      threads.add(t);
    }

    for (Thread t : threads) {
      t.join();
    }

    destination.addAll(network);
    return destination;
  }


  /**
   * Queries one node for peers and recurses into each usable peer. A node enters network only
   * after its peer request succeeds, so unreachable nodes are never returned.
   */
  private static <D extends Collection<Node>> void mapBranch(Node node, int depth, int maxDepth,
      int maxSize, Duration socketTimeout, Duration readTimeout, int retriesOnTimeout,
      List<Node> visited, D network, long exitTime, Logger log) {

    // The node is marked visited before it is queried, so a node that fails is not tried again
    // within the same visited list.
    synchronized (visited) {
      if (visited.contains(node)) {
        if (log != null) {
          log.finest("Node [" + node + "] has already been visited");
        }
        return;
      }
      visited.add(node);
    }
    if (log != null) {
      log.finer("Requesting node [" + node + "]");
    }

    final List<String> peerHosts;
    try {
      peerHosts = peers(node, socketTimeout, readTimeout, retriesOnTimeout, log, new ArrayList<>());
    } catch (Exception e) {
      if (log != null) {
        log.finer("GetIPList operation failed on " + node + " - " + Utils.formatException(e));
      }
      return;
    }
    synchronized (network) {
      if (!network.contains(node)) {
        network.add(node);
      }
    }
    // Bootstrap nodes are depth 1, so maxDepth 1 queries only them and maxDepth 2 adds their
    // direct peers.
    if (depth >= maxDepth) {
      // no need to continue since we reached the max
      return;
    }

    for (String peerHost : peerHosts) {
      try {
        // Skips wildcard and site-local addresses, along with hosts InetAddress cannot resolve.
        if (InetAddress.getByName(peerHost).isAnyLocalAddress()
            || InetAddress.getByName(peerHost).isSiteLocalAddress()) {
          if (log != null) {
            log.finer("Discarding peer " + peerHost);
          }
          continue;
        }
      } catch (Exception e) {
        continue;
      }
      // Checked before each descent, and each call adds at most its own node before it reaches
      // this check.
      synchronized (network) {
        if (network.size() >= maxSize) {
          // network size reached the maximum
          return;
        }
      }
      if (System.currentTimeMillis() >= exitTime) {
        // exhausted the allowed time
        break;
      }

      // Peers are assumed to listen on the same port as the node that listed them.
      final Node peer = new NodeImpl(peerHost, node.getPort());


      mapBranch(peer, depth + 1, maxDepth, maxSize, socketTimeout, readTimeout, retriesOnTimeout,
          visited, network, exitTime, log);
    }
  }


  /**
   * Samples nodes by random walks from the bootstrap nodes, in shuffled order, until destination
   * holds size nodes or every walk ends. Each bootstrap walk gets a fresh visited list.
   */
  public static <N extends Collection<Node>, D extends Collection<Node>> D random(N bootstrap,
      int maxDepth, int size, Duration socketTimeout, Duration readTimeout, int retriesOnTimeout,
      SecureRandom secureRandom, D destination, Logger log) throws IOException, Exception {

    final List<Node> nodes = new ArrayList<>(bootstrap);
    Collections.shuffle(nodes, secureRandom);
    for (final Node node : nodes) {
      randomBranch(node, 1, maxDepth, size, socketTimeout, readTimeout, retriesOnTimeout,
          secureRandom, new ArrayList<>(), destination, log);
    }

    return destination;
  }


  private static <D extends Collection<Node>> void randomBranch(Node node, int depth, int maxDepth,
      int size, Duration socketTimeout, Duration readTimeout, int retriesOnTimeout,
      SecureRandom secureRandom, List<Node> visited, D destination, Logger log)
      throws IOException, Exception {

    // Also makes the calls for the remaining bootstrap nodes return at once after the target is
    // reached.
    if (destination.size() >= size) {
      return;
    }
    if (visited.contains(node)) {
      if (log != null) {
        log.finest("Node [" + node + "] has already been visited");
      }
      return;
    }
    if (log != null) {
      log.finer("Requesting node [" + node + "]");
    }
    visited.add(node);
    final List<String> peerHosts;
    try {
      peerHosts = peers(node, socketTimeout, readTimeout, retriesOnTimeout, log, new ArrayList<>());
    } catch (Exception e) {
      if (log != null) {
        log.finer("GetIPList operation failed on " + node);
      }
      return;
    }

    // A node that answers is kept with probability depth/maxDepth, which favours deeper nodes:
    // with maxDepth 4, a depth-1 node is kept when the draw exceeds 0.75, and a node at depth 4 or
    // deeper when it exceeds 0. maxDepth only scales this chance; the walk itself ends only on
    // reaching size or running out of peers.
    double p = (double) depth / maxDepth;
    if (secureRandom.nextDouble() > 1 - p) {
      destination.add(node);
    }

    // Shuffling gives each visit a random order of descent into the peers.
    Collections.shuffle(peerHosts, secureRandom);
    for (final String peerHost : peerHosts) {
      final Node peer = new NodeImpl(peerHost, node.getPort());

      randomBranch(peer, depth + 1, maxDepth, size, socketTimeout, readTimeout, retriesOnTimeout,
          secureRandom, visited, destination, log);
      if (destination.size() >= size) {
        return;
      }
    }

  }


}
