// Stands in for the product's virtual-network service (server side): networks joined by invitation token, with their members.
package com.zalrebex.zangi.stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Virtual networks of the loopback server. Every method is synchronized: handlers run on several threads. */
final class VirtualNetworks {

    static final class Network {
        final long id;
        final String nickname;
        final String description;
        final String invitationToken;
        final Set<String> members = new LinkedHashSet<>();

        Network(long id, String nickname, String description, String invitationToken) {
            this.id = id;
            this.nickname = nickname;
            this.description = description;
            this.invitationToken = invitationToken;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Network> networks = new LinkedHashMap<>();
    private long nextId = 1;

    /** Creates a network; its invitation token is what an invitation link carries. */
    synchronized Network create(String nickname, String description) {
        String token = Long.toString(Math.abs(random.nextLong()), 36);
        Network network = new Network(nextId++, nickname, description, token);
        networks.put(network.id, network);
        return network;
    }

    synchronized Network byToken(String token) {
        for (Network n : networks.values()) {
            if (n.invitationToken.equals(token)) {
                return n;
            }
        }
        return null;
    }

    /** Adds the member to the invited network; null when the token names none. */
    synchronized Network join(String token, String member) {
        Network network = byToken(token);
        if (network != null) {
            network.members.add(member);
        }
        return network;
    }

    /** Whether the member was in the network and has now left it. */
    synchronized boolean leave(long id, String member) {
        Network network = networks.get(id);
        return network != null && network.members.remove(member);
    }

    synchronized boolean exists(long id) {
        return networks.containsKey(id);
    }

    synchronized List<Network> of(String member) {
        List<Network> list = new ArrayList<>();
        for (Network n : networks.values()) {
            if (n.members.contains(member)) {
                list.add(n);
            }
        }
        return list;
    }
}
