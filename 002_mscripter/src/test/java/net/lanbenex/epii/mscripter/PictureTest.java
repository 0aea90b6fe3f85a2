/*
 * Tests backgrounds, tachie, sprites, animations, effects and picture loading over HTTP. Setup
 * writes pictures under img/, which data_dir points to, and net.png at the root, which a local
 * HttpServer serves as data_url. REQUESTS counts the hits, so the tests can check the picture is
 * fetched only once. Each test returns to the title afterwards.
 */
package net.lanbenex.epii.mscripter;

import static net.lanbenex.epii.mscripter.Emu.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PictureTest {
	private static final int RED = 0xff0000, BLUE = 0x0000ff, YELLOW = 0xffff00, GREEN = 0x00ff00, CYAN = 0x00ffff;
	private static HttpServer server;
	private static final AtomicInteger REQUESTS = new AtomicInteger();
	private static String conf;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		png("img/r.png", 240, 180, (x, y) -> RED);
		png("img/b.png", 40, 60, (x, y) -> BLUE);
		// The ten magenta columns are expected to be left out as the key colour, so the red
		// background shows at (5, 90).
		png("img/s.png", 40, 40, (x, y) -> x < 10 ? 0xff00ff : YELLOW);
		png("img/a.png", 40, 20, (x, y) -> x < 20 ? GREEN : BLUE);
		png("img/fail.png", 10, 10, (x, y) -> 0xff00ff);
		png("net.png", 20, 20, (x, y) -> CYAN);
		// The served bytes are read back from the test classpath after png has written them, so
		// the server sends that same picture.
		byte[] served = Files.readAllBytes(new File(PictureTest.class.getResource("/net.png").toURI()).toPath());
		// Port 0 lets the system pick a free port, which the conf then reads from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/net.png");
			if (found)
				REQUESTS.incrementAndGet();
			// A length of -1 tells HttpServer that the 404 has no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
			if (found)
				exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
		conf = CONF + "data_dir=/img/\nimage_buffer_count=2\ndata_url=http://127.0.0.1:" + server.getAddress().getPort() + "/\n";
		start(conf);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void backToTitle() throws Exception {
		toTitle();
	}

	@Test
	public void backgroundTachieSpritesAndEffects() throws Exception {
		// a.png is 40x20, green on the left and blue on the right, and ":c/2,300,0" splits it into
		// two 20-pixel cells that the checks below see in turn.
		play("*define\neffect 2,2,600\ngame\n*start\nbg \"r.png\",1\nld c,\":c;b.png\",1\nlsp 3,\":l;s.png\",0,200\n"
				+ "lsp 4,\":c/2,300,0;a.png\",160,0\n1@\nvsp 3,0\ncl c,1\n2@\nbg white,2\n3@\n");
		waitText("1");
		waitFor("background, tachie and a sprite with its key colour left out",
				() -> pixel(120, 170) == BLUE && pixel(25, 90) == YELLOW && pixel(5, 90) == RED);
		waitFor("the animation's first cell", () -> pixel(70, 10) == GREEN);
		waitFor("the animation's second cell", () -> pixel(70, 10) == BLUE);
		key(FIRE);
		waitText("2");
		waitFor("sprite hidden and tachie gone", () -> pixel(25, 90) == RED && pixel(120, 170) == RED);
		key(FIRE);
		// Effect 2 runs over 600 ms; halfway through, white has reached x 120 but not x 128.
		waitFor("the shutter half way", () -> pixel(120, 170) == 0xffffff && pixel(128, 170) == RED);
		waitFor("the white background", () -> pixel(128, 170) == 0xffffff && pixel(230, 90) == 0xffffff);
	}

	@Test
	public void picturesComeOverHttpAndAFailedLoadShows() throws Exception {
		play("*define\ngame\n*start\nbg \"net.png\",1\nlsp 1,\":c;net.png\",320,0\n1@\n");
		waitText("1");
		// The background and the sprite use the same net.png.
		waitFor("the served picture twice", () -> pixel(10, 10) == CYAN && pixel(130, 10) == CYAN);
		// Both uses of net.png cost a single request.
		assertEquals(1, REQUESTS.get());
		toTitle();
		// read when the error screen goes back to the title
		write("mscripter.conf", (conf + "load_fail_path=/img/fail.png\nscale=2\n").getBytes("UTF-8"));
		String out = error("bg \"none.png\",1");
		assertTrue(out, out.contains("画像ファイルの外部解決に失敗しました"));
		assertTrue(out, out.contains("背景画像の作成に失敗しました"));
		play("*define\ngame\n*start\nbg \"net.png\",1\nlsp 1,\":c;none.png\",320,240\n1@\n");
		waitText("1");
		// The background is now enlarged, and the missing sprite shows the magenta fail.png.
		waitFor("the enlarged picture and the one for a failed load", () -> pixel(30, 30) == CYAN && pixel(125, 95) == 0xff00ff);
		// Playing again with the new settings still makes no second request for net.png.
		assertEquals(1, REQUESTS.get());
	}
}
