/*
 * Integration tests that need a Redis server reachable with the settings in conf. One test walks
 * the shared pool through info, ping and shutdown. The other starts its own password-protected
 * redis-server, writes an edited copy of the settings into a temporary directory and runs the
 * CacheExample main class in a child JVM whose working directory is that folder. It then checks
 * the child's output and reads the keys it wrote straight from Redis.
 */
package com.brimemex.redis;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisServiceTest {

	private RedisService service = RedisService.getInstance();

	@Test
	public void poolServesConnectionsUntilDestroyed() {
		Jedis conn = service.getConnection();
		assertTrue(service.info(conn).contains("redis_version"));
		service.closeConnection(conn);
		conn = service.getConnectionWithRetry();
		assertEquals("PONG", conn.ping());
		service.closeConnection(conn);

		// Shutting the pool down comes last because afterwards getConnection yields null, as the
		// next assertion checks.
		service.destoryPool();
		assertNull(service.getConnection());
	}

	@Test
	public void serverThatNeedsPasswordIsReachedWithSettingsFromWorkingDirectory() throws Exception {
		int port = 6391;
		// "--save" with an empty value and "--appendonly no" keep this throwaway server from
		// writing persistence files.
		Process server = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
				"--requirepass", "pw1", "--save", "", "--appendonly", "no").start();
		File dir = Files.createTempDirectory("auth").toFile();
		try {
			Properties p = new Properties();
			// The copy starts from the shipped settings, so only the port and the password
			// settings differ from a normal run.
			p.load(Files.newInputStream(new File("conf/redis_conf.properties").toPath()));
			p.setProperty("server_port", String.valueOf(port));
			p.setProperty("server_needAuth", "true");
			p.setProperty("server_auth", "pw1");
			p.store(new FileOutputStream(new File(dir, "redis_conf.properties")), null);
			// Polls every 100 ms until the new server accepts a TCP connection; once 5 s have
			// passed, the last IOException is rethrown.
			for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(100)) {
				try {
					new Socket("127.0.0.1", port).close();
					break;
				} catch (IOException e) {
					if (System.currentTimeMillis() > end) throw e;
				}
			}

			// The child reuses this JVM's classpath, and its working directory is the temp folder,
			// so a relative "conf"-style lookup finds the edited file there; stderr is merged into
			// stdout.
			Process example = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
					"com.brimemex.redis.example.CacheExample").directory(dir).redirectErrorStream(true).start();
			// The "\\A" delimiter makes next() return the whole stream, and reading it before
			// waitFor keeps the child from blocking on a full pipe.
			String out = new Scanner(example.getInputStream()).useDelimiter("\\A").next();
			example.waitFor();

			assertTrue(out, out.contains(dir.getName() + File.separator + "redis_conf.properties"));
			assertTrue(out, out.contains("myValue"));
			Jedis jedis = new Jedis("127.0.0.1", port);
			jedis.auth("pw1");
			// The "c:" prefix is what the cache layer adds to the example's key names.
			assertTrue(jedis.exists("c:mykey"));
			assertTrue(jedis.exists("c:mylist"));
			jedis.disconnect();
		} finally {
			// Runs even when an assertion fails; the folder delete only works after its single
			// file is gone.
			server.destroy();
			server.waitFor();
			new File(dir, "redis_conf.properties").delete();
			dir.delete();
		}
	}
}
