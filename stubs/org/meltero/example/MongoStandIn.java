/*
 * Stands in for a MongoDB server, which cannot be had here: mongo-java-server with its in-memory backend, on
 * 127.0.0.1 only. Its main starts the stand-in at the port of the system property spring.data.mongodb.port
 * (27017 by default), where the example looks too, then the example application, and both keep running.
 */
package org.meltero.example;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.springframework.boot.SpringApplication;

public final class MongoStandIn {

    private MongoStandIn() {
    }

    /**
     * Starts a stand-in on 127.0.0.1 at the given port, or at a free one for 0, and gives its address.
     */
    public static InetSocketAddress start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server.getLocalAddress();
    }

    public static void main(String[] args) {
        start(Integer.getInteger("spring.data.mongodb.port", 27017));
        SpringApplication.run(ExampleApplication.class, args);
    }
}
