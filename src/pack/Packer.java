import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: writes the resource pack that TextTable and AnimSprite read from the plain sources
 * in this folder. strings.txt ("id text") becomes the language file l0; pack.txt gives the config
 * p, placeholder images and sprite sheets (plain rectangles), placeholder MIDI music and the
 * animation table, each a default resource named by its slot, and r0, the slot index.
 * Usage: java Packer.java SOURCE_DIR OUTPUT_DIR
 */
public class Packer {
	static final int SLOTS = 457, STRINGS = 206, ANIMATIONS = 9;

	public static void main(String[] args) throws Exception {
		File src = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		int[] lengths = new int[SLOTS];
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream anims = new DataOutputStream(table);
		List<short[]> entries = new ArrayList<>();
		for (String line : Files.readAllLines(new File(src, "pack.txt").toPath())) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#"))
				continue;
			if (f[0].equals("config")) {
				DataOutputStream d = new DataOutputStream(config);
				d.writeByte(Integer.parseInt(f[1]));
				d.writeUTF(line.trim().split("\\s+", 3)[2]);
				continue;
			}
			int slot = Integer.parseInt(f[1]);
			byte[] data;
			if (f[0].equals("midi"))
				data = midi(Integer.parseInt(f[2]));
			else if (f[0].equals("image"))
				data = png(n(f[2]), n(f[3]), 1, f[4]);
			else {
				// sprite SLOT W H AX AY FRAMES MS COLOUR [KIND X Y W H]...
				data = png(n(f[2]), n(f[3]), n(f[6]), f[8]);
				short[] e = new short[8 + (f.length - 9)];
				e[0] = (short) slot;
				int[] order = { 6, 2, 3, 4, 5, 7 }; // frames, w, h, anchor x, anchor y, ms
				for (int i = 0; i < 6; i++)
					e[1 + i] = (short) n(f[order[i]]);
				e[7] = (short) ((f.length - 9) / 5);
				for (int i = 9; i < f.length; i++)
					e[i - 1] = (short) n(f[i]);
				entries.add(e);
			}
			write(out, "" + slot, data);
			lengths[slot] = data.length;
		}
		anims.writeShort(entries.size());
		for (short[] e : entries)
			for (short v : e)
				anims.writeShort(v);
		write(out, "" + ANIMATIONS, table.toByteArray());
		lengths[ANIMATIONS] = table.size();
		write(out, "p", config.toByteArray());

		// r0: a negative entry is a default resource of that many bytes, -1 an unused slot; the
		// trailing entry is the length of r0 itself, which holds no data.
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(index);
		for (int i = 0; i < SLOTS; i++)
			d.writeInt(lengths[i] > 0 ? -lengths[i] : -1);
		d.writeInt((SLOTS + 1) * 4);
		write(out, "r0", index.toByteArray());

		String[] strings = new String[STRINGS];
		for (String line : Files.readAllLines(new File(src, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
			int space = line.indexOf(' ');
			if (space > 0 && !line.startsWith("#"))
				strings[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		ByteArrayOutputStream lang = new ByteArrayOutputStream();
		DataOutputStream l = new DataOutputStream(lang);
		l.writeUTF("en-GB");
		l.writeUTF("English");
		int start = lang.size() + STRINGS * 4;
		for (int i = 0; i < STRINGS; i++) {
			l.writeInt(start + body.size());
			b.writeUTF(strings[i] == null ? "" : strings[i]);
		}
		l.write(body.toByteArray());
		write(out, "l0", lang.toByteArray());
	}

	static int n(String s) {
		return Integer.parseInt(s);
	}

	static void write(File dir, String name, byte[] data) throws Exception {
		try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
			o.write(data);
		}
	}

	/** Frames side by side, each a rectangle of the colour (ARGB hex), lighter per frame, outlined. */
	static byte[] png(int w, int h, int frames, String argb) throws Exception {
		BufferedImage img = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
		Color c = new Color((int) Long.parseLong(argb, 16), true);
		for (int k = 0; k < frames; k++) {
			Color fc = c;
			for (int i = 0; i < k; i++)
				fc = new Color(Math.min(255, fc.getRed() + 40), Math.min(255, fc.getGreen() + 40),
						Math.min(255, fc.getBlue() + 40), fc.getAlpha());
			Color edge = fc.darker();
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
					img.setRGB(k * w + x, y, (border && w >= 8 && h >= 8 ? edge : fc).getRGB());
				}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** A format-0 MIDI file: one track of four notes rising from note, then end of track. */
	static byte[] midi(int note) throws Exception {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int i = 0; i < 4; i++) {
			track.write(new byte[] { 0, (byte) 0x90, (byte) (note + i * 2), 80 });
			track.write(new byte[] { 96, (byte) 0x80, (byte) (note + i * 2), 0 });
		}
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(file);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(track.size());
		d.write(track.toByteArray());
		return file.toByteArray();
	}
}
