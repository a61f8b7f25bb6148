package org.draderen.mojo.network;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkAutoMap;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NetworkState;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.network.restore.AddressTask;
import org.draderen.mojo.network.restore.BalanceTask;
import org.draderen.mojo.network.restore.MnemonicBalanceTask;
import org.draderen.protocol.Tag;
import org.draderen.protocol.network.BalanceConsensus;
import org.draderen.protocol.network.NetworkUtils;
import org.draderen.protocol.network.ResolveConsensus;
import org.draderen.protocol.network.StateConsensus;
import org.draderen.protocol.network.node.Node;
import org.draderen.protocol.network.node.NodeBalance;
import org.draderen.protocol.network.node.NodeResolve;
import org.draderen.protocol.network.node.NodeState;
import org.draderen.protocol.transaction.Transaction;

public class NetworkServiceImpl implements NetworkService {
	
	/**
	 * Fixed pause used between retries when peers are too few or consensus fails: always 5000 ms.
	 */
	private static final Supplier<Long> DELAY = new Supplier<Long>() {
		
		@Override
		public Long get() {
			return 5000L;
		}
	};
	
	private final List<Node> network = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	
	// network map settings
	private final int mapMaxDepth;
	private final int mapMaxSize;
	private final NetworkAutoMap autoMap;
	private final int peerSize;
	
	// network conf
	private final Duration socketTimeout;
	private final Duration readTimeout;
	private final int retriesOnTimeout;
	private final List<Node> coreNodes;
	private final Supplier<LocalDateTime> clock;
	private final Logger log;
	
	/**
	 * When autoMap is non-null a daemon thread remaps the network forever, so the instance begins
	 * with an empty map and the request methods wait until enough peers are found.
	 */
	public NetworkServiceImpl(List<Node> coreNodes, int mapMaxDepth, int mapMaxSize, NetworkAutoMap autoMap, int peerSize, Duration socketTimeout, Duration readTimeout, int retriesOnTimeout, Supplier<LocalDateTime> clock, Logger log) {
		
		this.coreNodes = coreNodes;
		this.mapMaxDepth = mapMaxDepth;
		this.mapMaxSize = mapMaxSize;
		this.autoMap = autoMap;
		this.peerSize = peerSize;
		this.socketTimeout = socketTimeout;
		this.readTimeout = readTimeout;
		this.retriesOnTimeout = retriesOnTimeout;
		this.clock =clock;
		this.log = log;

		if (this.autoMap != null) {

			// explorer thread
			Thread explorer = new Thread(() -> { try {while(!Thread.interrupted()) {
				
				try {

					// start the network map
					List<NodeModel> network = map(autoMap.getTimeout());
					if (network.size() > 1) log.info(network.size() + " nodes mapped " + network);
					else log.info(network.size() + " node mapped " + network);

					// if network (consensus) is not large enough, retry in 5 seconds, otherwise wait heartbeat interval
					if (network.size() < peerSize) {

						log.warning("Network map is too small - Remapping in 5 seconds");
						Thread.sleep(5000);
					}
					else Thread.sleep(autoMap.getHeartbeat().toMillis());

				} catch (Exception e) {
					log.severe("Error while mapping network - " + Utils.formatException(e));
				}

			} }catch (Exception e) {
				log.severe("Error in network explorer - " + Utils.formatException(e));

			} finally {
				log.severe("Network explorer has stopped");
			}});
			explorer.setName("network explorer");
			explorer.setDaemon(true);
			explorer.start();
		}
	}
	
	@Override
	public List<NodeModel> map(Duration methodTimeout) throws Exception {
		log.info("Mapping network");
		
		// network list of NodeModel objects
		List<NodeModel> nodeModels = new ArrayList<>();

		// ensure there are core nodes
		if (coreNodes.isEmpty()) {
			log.warning("Core nodes list is empty");
			return nodeModels;
		}

		// discover network starting from core nodes
		List<Node> network = NetworkUtils.mapParallel(coreNodes, mapMaxDepth, mapMaxSize, socketTimeout, readTimeout, retriesOnTimeout, new ArrayList<>(), methodTimeout, log);
		// Shuffling spreads load so callers iterating the map do not always hit the same nodes
		// first.
		Collections.shuffle(network, random);
		
		// update internal network map if the new network has enough peers or is larger than the old network map
		synchronized (this.network) {
			// The stored map is replaced only when the new map is big enough for consensus or
			// larger than the current one, so a poor mapping round never shrinks an existing
			// usable map.
			if(network.size() >= peerSize || network.size() > this.network.size()) {
				this.network.clear();
				this.network.addAll(network);
				
			}
		}

		// convert Node objects to NodeModel
		for (Node node : network) nodeModels.add(new NodeModelImpl(node));
		return nodeModels;
	}

	/**
	 * Retries until a state consensus of at least peerSize nodes with both height and weight
	 * agreed is reached, or methodTimeout elapses, in which case TimeoutException is thrown. The
	 * timeout is checked only at loop start, so a call can overrun by one request plus one delay.
	 */
	@Override
	public NetworkState state(Duration methodTimeout) throws TimeoutException, Exception {
		
		// get start time
		LocalDateTime start = clock.get();
		
		// repeat w/ timeout guard 
		while (Duration.between(start, clock.get()).compareTo(methodTimeout) < 0) {

			// get a copy of the network
			List<Node> network = randomNetwork(new ArrayList<>());
			if (network.size() < peerSize) {

				log.info("Not enough peers (" + network.size() + " found, " + peerSize + " required) - Updating peers");
				Thread.sleep(DELAY.get());
				continue;
			}

			// request network state
			log.finer("Requesting network state");
			StateConsensus stateConsensus = NetworkUtils.state(network, peerSize, socketTimeout, readTimeout, retriesOnTimeout, clock, log);

			// check state consensus
			if (stateConsensus.isSuccessful() && stateConsensus.getConsensusSize() >= peerSize && stateConsensus.getHeightConsensus() != null && stateConsensus.getWeightConsensus() != null) {

				// list of nodes that returned state consensus
				List<String> quorum = new ArrayList<>();
				for (NodeState nodeState : stateConsensus.getConsensusStates()) quorum.add(nodeState.getNode().getHost());

				// create and return network state
				NetworkState networkState = new NetworkState(clock.get(), stateConsensus.getHeightConsensus(), stateConsensus.getWeightConsensus(), quorum);
				log.fine("Network state [" + networkState + "]  (quorum=" + stateConsensus.getConsensusSize() + ")");
				return networkState;
			}

			// consensus not reached - retry, waiting only if there is no height consensus
			log.info("State consensus not reached - Retrying");
			// With a height consensus present the retry is immediate, since only the weight side
			// failed to agree.
			if (stateConsensus.getHeightConsensus() == null) Thread.sleep(DELAY.get());
		}

		// method timeout
		throw new TimeoutException();
	}

	/**
	 * Same retry and timeout scheme as state; the returned block number and weight come from the
	 * heaviest successful node in the quorum, or zero when none reported a weight.
	 */
	@Override
	public NetworkBalance balance(byte[] address, Duration methodTimeout) throws TimeoutException, Exception {
		
		// get request start time
		LocalDateTime start = clock.get();
		
		// tag hex and human readable address
		String tagHex = Utils.bytesToHex(Tag.getTag(address));
		// Log label keeps the first 32 hex characters of the address and appends the tag, so the
		// address must encode to at least 32 hex characters or substring throws.
		String hex = Utils.bytesToHex(address).substring(0, 32) + "..." + tagHex;

		// repeat w/ timeout guard 
		while (Duration.between(start, clock.get()).compareTo(methodTimeout) < 0) {
			
			// get a copy of the network
			List<Node> network = randomNetwork(new ArrayList<>());
			if (network.size() < peerSize) {

				log.info("Not enough peers (" + network.size() + " found, " + peerSize + " required) - Updating peers");
				Thread.sleep(DELAY.get());
				continue;
			}

			// request balance consensus
			log.finer("Requesting balance of " + hex + "");
			BalanceConsensus balanceConsensus = NetworkUtils.balance(address, network, peerSize, socketTimeout, readTimeout, retriesOnTimeout, clock, log);

			// check balance consensus
			if (balanceConsensus.isSuccessful() && balanceConsensus.getConsensusSize() >= peerSize) {

				// heaviest node balance and list of nodes that returned balance consensus
				NodeBalance heaviest = null;
				List<String> quorum = new ArrayList<>();

				// list of NodeBalance objects
				for (NodeBalance nb : balanceConsensus.getConsensusNodeBalances()) { quorum.add(nb.getNode().getHost());
					
					if (nb.isSuccessful() && nb.getBlockWeight() != null && (heaviest == null || nb.getBlockWeight().compareTo(heaviest.getBlockWeight()) > 0)) {
						
						heaviest = nb;
					}
				}

				// create and return balance
				NetworkBalance networkBalance = new NetworkBalance(clock.get(), heaviest == null ? BigInteger.ZERO : heaviest.getBlockNumber(), heaviest == null ? BigInteger.ZERO : heaviest.getBlockWeight(), balanceConsensus.getAddressConsensusHex(), balanceConsensus.getBalanceConsensus(), quorum);
				log.fine("Balance of " + hex + " is " + balanceConsensus.getBalanceConsensus() + " nMCM (quorum=" + balanceConsensus.getConsensusSize() + ")");
				return networkBalance;
			}

			// consensus not reached - retry in 5 seconds
			log.info("Balance consensus not reached for " + hex + " - Retrying");
			Thread.sleep(DELAY.get());
		}

		// method timeout
		throw new TimeoutException();
	}

	/**
	 * Rejects an invalid tag before any network work; otherwise follows the same retry, quorum and
	 * heaviest-node rules as balance.
	 */
	@Override
	public NetworkResolve resolve(byte[] tag, Duration methodTimeout) throws TimeoutException, Exception {

		// check tag
		if (!Tag.isValid(tag)) throw new Exception("Invalid tag");

		// get request start time
		LocalDateTime start = clock.get();
		
		// tag hex
		String tagHex = Utils.bytesToHex(tag);

		// repeat w/ timeout guard 
		while (Duration.between(start, clock.get()).compareTo(methodTimeout) < 0) {
			
			// get a copy of the network
			List<Node> network = randomNetwork(new ArrayList<>());
			if (network.size() < peerSize) {

				log.info("Not enough peers (" + network.size() + " found, " + peerSize + " required) - Updating peers");
				Thread.sleep(DELAY.get());
				continue;
			}

			// request resolve consensus
			log.fine("Resolving tag " + tagHex + "");
			ResolveConsensus resolveConsensus = NetworkUtils.resolve(tag, network, peerSize, socketTimeout, readTimeout, retriesOnTimeout, clock, log);

			// check resolve consensus
			if (resolveConsensus.isSuccessful() && resolveConsensus.getConsensusSize() >= peerSize) {

				// heaviest node resolve and list of nodes that returned resolve consensus
				NodeResolve heaviest = null;
				List<String> quorum = new ArrayList<>();

				// list of NodeResolve objects
				for (NodeResolve nr : resolveConsensus.getConsensusNodeResolves()) { quorum.add(nr.getNode().getHost());
					
					// Unlike balance, a null block weight from a successful node is not filtered
					// here, so compareTo would throw on it.
					if (nr.isSuccessful() && (heaviest == null || nr.getBlockWeight().compareTo(heaviest.getBlockWeight()) > 0)) {
						
						heaviest = nr;
					}
				}

				// create and return resolve result
				NetworkResolve networkResolve = new NetworkResolve(clock.get(), heaviest == null ? BigInteger.ZERO : heaviest.getBlockNumber(), heaviest == null ? BigInteger.ZERO : heaviest.getBlockWeight(), resolveConsensus.getAddressConsensus(), resolveConsensus.getBalanceConsensus(), quorum);
				log.fine("Resolved address of tag " + tagHex + " is " + org.draderen.protocol.Utils.trimAddress(resolveConsensus.getAddressConsensusHex()) + ", balance " + resolveConsensus.getBalanceConsensus() + " nMCM (quorum=" + resolveConsensus.getConsensusSize() + ")");
				return networkResolve;
			}

			// consensus not reached - retry in 5 seconds
			log.info("Resolve consensus of tag " + tagHex + " not reached - Retrying");
			Thread.sleep(DELAY.get());
		}

		// method timeout
		throw new TimeoutException();
	}
	
	/**
	 * Parses the transaction once, then broadcasts to at least five peers (more if peerSize is
	 * larger) until some node accepts it; a non-zero code from NetworkUtils.send is returned as
	 * is.
	 */
	@Override
	public int send(byte[] transaction, Duration methodTimeout) throws TimeoutException, Exception {
		
		// get request start time
		LocalDateTime start = clock.get();
		Transaction tx = Transaction.of(transaction);
		
		// try send transaction to more recipients than minimum required
		int recipient = Math.max(peerSize, 5);

		// repeat w/ timeout guard 
		while (Duration.between(start, clock.get()).compareTo(methodTimeout) < 0) {
			
			// get random peers from the network
			List<Node> localPeers = randomPeers(recipient, new ArrayList<>());
			if (localPeers.size() < peerSize) {

				log.info("Not enough peers (" + localPeers.size() + " found, " + peerSize + " required) - Updating peers");
				Thread.sleep(DELAY.get());
				continue;
			}

			// broadcast and return code
			int success = NetworkUtils.send(tx.toDatagram(), localPeers, socketTimeout, readTimeout, retriesOnTimeout, log);
			if (success != 0) return success;
			
			// retry in 5 seconds
			log.info("Transaction not sent - Retrying");
			Thread.sleep(DELAY.get());
		}

		// method timeout
		throw new TimeoutException();
	}
	
	/**
	 * Checks each WOTS balance in parallel and copies every result, funded or not, into
	 * destination by id. The pool is created per call and shut down before it returns or throws.
	 */
	@Override
	public <W extends Map<Integer, WOTS>, D extends Map<Integer, WOTSBalance>> D restore(W wotss, Duration balanceTimeout, int parallelism, D destination, Logger log) throws Exception {
		
		// parallel executor
		ExecutorService pool = Executors.newFixedThreadPool(parallelism);
		try {
			List<Future<MnemonicBalanceTask>> futures = new ArrayList<>();
			Map<Integer, WOTSBalance> restored = new HashMap<>();

			// submit a balance task per WOTS
			futures.clear();
			for (Map.Entry<Integer, WOTS> wots : wotss.entrySet()) {
				futures.add(pool.submit(new MnemonicBalanceTask(wots.getKey(), wots.getValue(), this, balanceTimeout)));
			}

			// check tasks progress
			if (log != null) log.info("Checking " + futures.size() + " balances");
			this.log.fine("Checking " + futures.size() + " balances");
			// The outer loop ends only when every submitted future has been seen done once; each
			// finished slot is set to null so it is counted exactly once, and the 300 ms sleep between
			// sweeps keeps the poll from spinning.
			for (int count = 0; count < futures.size();) { for (int i = 0; i < futures.size(); i++) {

				// check task result
				Future<MnemonicBalanceTask> future = futures.get(i);
				if (future != null && future.isDone()) {

					// task finished
					MnemonicBalanceTask task = future.get(); futures.set(i, null); count++;
					if (log != null) log.info(count + "/" + futures.size() + " balances checked");
					this.log.fine(count + "/" + futures.size() + " balances checked");

					// store
					Integer id = task.getId();
					WOTSBalance wotsBalance = task.getWotsBalance();
					// Both branches store the result; only funded entries are logged.
					if (wotsBalance.getBalance() == null) {
						restored.put(id, wotsBalance);

					} else {
						if (log != null) log.info("Balance found on id " + id + " [" + wotsBalance + "]");
						this.log.fine("Balance found on id " + id + " [" + wotsBalance + "]");
						restored.put(id, wotsBalance);
					}
				}
			} Thread.sleep(300); }
		
			// store all results in destination
			destination.putAll(restored);
			return destination;
		} finally {
			// The pool's threads are not daemons: it is shut down on every exit, which also
			// stops the tasks still running after an error.
			pool.shutdownNow();
		}
	}
	
	/**
	 * Two phases: first resolve addresses of entries that have a secret to learn their tags, then
	 * look up balances only for untagged accounts. Tagged accounts are returned without a balance
	 * lookup.
	 */
	@Override
	public <D extends Collection<WOTSBalance>, W extends Collection<WalletEntryModel>> D restore(W backupEntries, Duration resolveTimeout, Duration balanceTimeout, int parallelism, D destination, Logger log) throws Exception {
		
		// parallel executor
		ExecutorService pool = Executors.newFixedThreadPool(parallelism);
		try {
			List<Future<WOTSBalance>> futures = new ArrayList<>();

			// submit an address task per entry
			for (WalletEntryModel wem : backupEntries) {

				// skip address if there is no secret
				if (wem.hasSecret())
					futures.add(pool.submit(new AddressTask(wem, backupEntries, this, resolveTimeout)));
			}

			// check tasks progress
			if (log != null) log.info("Checking " + futures.size() + " addresses");
			this.log.info("Checking " + futures.size() + " addressees");

			int count = 0;
			Map<String, WOTSBalance> accounts = new HashMap<>();
			// Polling pass over address tasks: a finished future is nulled so count reaches
			// futures.size() exactly once per task, and the one-second sleep between sweeps limits
			// busy waiting.
			while (count < futures.size()) { for (int i = 0; i < futures.size(); i++) {

				// check task result
				Future<WOTSBalance> future = futures.get(i);
				if (future != null && future.isDone()) {

					// task finished
					WOTSBalance wotsBalance = future.get(); futures.set(i, null); count++;
					if (log != null) log.info(count + "/" + futures.size() + " addresses checked");
					this.log.info(count + "/" + futures.size() + " addresses checked");

					// store
					if (wotsBalance != null) {

						// get current
						String key = Tag.unTag(wotsBalance.getWOTS().getAddressHex());
						WOTSBalance existing = accounts.get(key);
						if (existing == null) accounts.put(key, wotsBalance);
						else if (wotsBalance.getWOTS().getTag() != null) {
							if (log != null) log.info("Tag found on [" + wotsBalance + "]");
							this.log.info("Tag found on [" + wotsBalance + "]");
							accounts.put(key, wotsBalance);
						}
					}
				}

			} Thread.sleep(1000); }

			// now that we know all tags, check balances
			futures.clear();
			List<WOTSBalance> fundeds = new ArrayList<>();
			for (WOTSBalance wotsBalance : accounts.values()) if (wotsBalance.getWOTS().getTagHex() == null) {

				// check balance
				futures.add(pool.submit(new BalanceTask(wotsBalance.getWOTS(), this, balanceTimeout)));

			} else { fundeds.add(wotsBalance); }

			// check tasks progress
			if (log != null) log.info("Checking " + futures.size() + " balances");
			this.log.fine("Checking " + futures.size() + " balances");
			for (count = 0; count < futures.size();) { for (int i = 0; i < futures.size(); i++) {

				// check task result
				Future<WOTSBalance> future = futures.get(i);
				if (future != null && future.isDone()) {

					// task finished
					WOTSBalance wotsBalance = future.get(); futures.set(i, null); count++;
					if (log != null) log.info(count + "/" + futures.size() + " balances checked");
					this.log.fine(count + "/" + futures.size() + " balances checked");

					// store
					if (wotsBalance != null) {
						if (log != null) log.info("Balance found on [" + wotsBalance + "]");
						this.log.fine("Balance found on [" + wotsBalance + "]");
						fundeds.add(wotsBalance);
					}
				}
			} Thread.sleep(300); }

			// store all results in destination
			destination.addAll(fundeds);
			return destination;
		} finally {
			// The pool's threads are not daemons: it is shut down on every exit, which also
			// stops the tasks still running after an error.
			pool.shutdownNow();
		}
	}
	
	/**
	 * Copies under the lock so callers work on a snapshot while the explorer may replace the map.
	 */
	private <D extends Collection<Node>> D getNetwork(D destination) {
		
		synchronized (network) {
			destination.addAll(network);
			return destination;
		}
	}
	
	private <D extends List<Node>> D randomNetwork(D destination) throws Exception {
		
		Collections.shuffle(getNetwork(destination), random);
		return destination;
	}
	
	private <D extends Collection<Node>> D randomPeers(D destination) throws Exception {
		
		return randomPeers(peerSize, destination);
	}
	
	/**
	 * Returns the whole network when it has size nodes or fewer, otherwise size distinct nodes
	 * picked from a shuffled copy.
	 */
	private <D extends Collection<Node>> D randomPeers(int size, D destination) throws Exception {
		
		// get a copy of the network
		List<Node> network = getNetwork(new ArrayList<>());
		
		// network too small
		if(network.size() <= size) {
			
			destination.addAll(network);
			return destination;
		}
		
		// randomize network
		Collections.shuffle(network, random);
		
		// select random nodes
		for (int i = 0; i < size; i++)
				destination.add(network.get(i));
		
		return destination;
	}
}
