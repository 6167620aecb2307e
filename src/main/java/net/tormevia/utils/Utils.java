/*
 * Shared static helpers: a pretty-printing Gson instance used for object-to-map conversion,
 * SHA-256 hashing, rounding to four decimals, file reading, writing and listing, path splitting,
 * string checks, and error raising through ContractException. Path helpers turn backslashes into
 * slashes before splitting, and the file listings go through getItems.
 */
package net.tormevia.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.tormevia.servers.model.ContractException;

public class Utils {

	public static final Random random = new Random();
	/**
	 * Pretty printing makes every toJson result multi-line, including the token text in
	 * Transaction.toMap.
	 */
	public static final Gson   gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns 64 lowercase hex characters, two per digest byte, computed over the input's bytes in
     * the platform default charset.
     */
    public static String hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] messageDigest = md.digest(input.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : messageDigest) sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

    public static Double round(Double value) {
        // Rounds half up to four decimals: 1.23456 becomes 12345.6, rounds to 12346, and returns
        // 1.2346.
        return Math.round(value * Math.pow(10, 4)) / Math.pow(10, 4);
    }

	public static Double roundDown(Double value) {
		if (value == null) return null;
        // FLOOR rounds toward negative infinity, so 1.23459 gives 1.2345 and -1.23451 gives
        // -1.2346; BigDecimal.valueOf uses the shortest decimal text of the double, so 0.1 is not
        // cut to 0.0999.
        return java.math.BigDecimal.valueOf(value).setScale(4, java.math.RoundingMode.FLOOR).doubleValue();
    }

    public static int random() {
    	return Math.abs(random.nextInt());
    }

    public static Long currentTimeSec() {
    	// Rounds milliseconds up, so 1500 ms gives 2 seconds and an exact 2000 ms stays 2.
    	return (long) Math.ceil((new Date().getTime() / 1000.0));
    }
    
    public static Map<String, Object> toMap(Object obj) {
		// Gson reads JSON numbers into a Map<String, Object> as Double, so integer fields come
		// back as values like 5.0.
		return parseMap(gson.toJson(obj));
	}

	public static Map<String, Object> parseMap(String json) {
		return gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
	}

	public static Map<String, String> toStringMap(Object obj) {
    	return gson.fromJson(gson.toJson(obj), new TypeToken<Map<String, String>>() { }.getType());
	}
	
	public static String readFile(String path)
	{
		try {
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			return new String(encoded);
		} catch (IOException e) {
			// Any read error returns null rather than throwing; bytes decode in the platform
			// default charset.
			return null;
		}
	}
	
	public static boolean fileExists(String path) {
		return new File(path).exists();
	}
	
	public static List<String> readFileLines(String path) {
		try {
			return Files.readAllLines(Paths.get(path));
		}
		catch (IOException e) {
			return Collections.emptyList();
		}
	}

	public static List<String> readFileLines(String path, String prefix)
	{
		List<String> lines = new ArrayList<>();
		for (String line : Utils.readFileLines(path)) {
			// The prefix is tested against the trimmed line, but the line is kept with its
			// original spacing.
			if (line.trim().startsWith(prefix)) lines.add(line);
		}
		return lines;
	}
	
	public static void writeFile(String path, String string) {
		try {
			String filepath = extractFilepath(path);
			// a bare file name has no directory part to create
			if (filepath != null) {
				File dir = new File(filepath);
				// Missing parent directories are created first; any failure, including the write
				// itself, is only printed.
				if (!dir.exists()) dir.mkdirs();
			}
			
			Files.write(Paths.get(path), string.getBytes());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void appendFile(String path, final String text) {
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(text);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(String filePath) {
		try {
			Files.delete(Paths.get(filePath));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String extractUrlPath(String url) {
		int idx = url.indexOf('?');
		return idx != -1 ? url.substring(0, idx) : url;
	}

    public static void deleteDirRecursively(String dirPath) {
		Path path = Paths.get(dirPath);
		if (!Files.exists(path)) return;
		try (java.util.stream.Stream<Path> walk = Files.walk(path)) {
			// Reverse order puts every child path ahead of its parent, so each directory is
			// already empty when it is deleted.
			walk.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.deleteIfExists(p);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public static void copyFile(String source, String dest) {
		try {
			Files.copy(Paths.get(source), Paths.get(dest));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String extractFilepath(String filepath)
	{
		if (filepath == null || filepath.isEmpty()) return null;

		filepath = filepath.replaceAll("\\\\", "/");
		int lastSlash = filepath.lastIndexOf('/');

		// Keeps the trailing slash: "a\b\c.txt" becomes "a/b/", and a bare name gives null.
		return lastSlash >= 0 ? filepath.substring(0, lastSlash + 1) : null;
	}

	public static String extractFilename(String filepath)
	{
		if (filepath == null || filepath.isEmpty()) return null;

		filepath = filepath.replaceAll("\\\\", "/");
		int lastSlash = filepath.lastIndexOf('/');
		String name = lastSlash >= 0 ? filepath.substring(lastSlash + 1) : filepath;

		int lastDot = name.lastIndexOf('.');
		// Only the last dot splits, and a leading dot does not: "b.tar.gz" gives "b.tar", and
		// ".env" stays ".env".
		return lastDot > 0 ? name.substring(0, lastDot) : name;
	}

	public static String extractExtension(String filepath)
	{
		if (filepath == null || filepath.isEmpty()) return null;

		filepath = filepath.replaceAll("\\\\", "/");
		int lastSlash = filepath.lastIndexOf('/');
		String name = lastSlash >= 0 ? filepath.substring(lastSlash + 1) : filepath;

		int lastDot = name.lastIndexOf('.');
		// A leading or trailing dot means no extension: ".env" and "file." both give null, while
		// "b.tar.gz" gives "gz".
		if (lastDot <= 0 || lastDot >= name.length() - 1) return null;

		return name.substring(lastDot + 1);
	}

	/**
	 * With directories true only directory entries are listed, otherwise only files; recursion
	 * carries the same filters, and relative mode adds bare names even for entries in
	 * subdirectories, so the subdirectory is not part of the returned name.
	 */
	public static List<String> getItems(
		String path,
		boolean recursive,
		boolean directories,
		boolean absolute,
		String prefix,
		String extension
	)
	{
		List<String> result = new ArrayList<>();
		File dir = new File(path);
		if (!dir.isDirectory()) return result;

		String ext = extension != null ? extension.toLowerCase() : null;
		String prefixLower = prefix != null ? prefix.toLowerCase() : null;

		File[] files = dir.listFiles();
		if (files == null) return result;

		for (File f : files) {
			String fileName = f.getName();
			boolean matchesPrefix = prefixLower == null 
				|| fileName.toLowerCase().startsWith(prefixLower);
			
			if (f.isDirectory()) {
				if (directories && matchesPrefix) {
					String dirPath = absolute ? f.getAbsolutePath() : fileName;
					result.add(dirPath.replace("\\", "/"));
				}
				if (recursive) {
					result.addAll(getItems(
							f.getAbsolutePath(),
							true,
							directories,
							absolute,
							prefix,
							extension
					));
				}
				continue;
			}

			// File
			if (!directories && f.isFile() && matchesPrefix) {
				// The extension match ignores case and requires the dot, so "txt" matches "a.TXT"
				// but not "atxt".
				if (ext == null || fileName.toLowerCase().endsWith("." + ext)) {
					String filePath = absolute ? f.getAbsolutePath() : fileName;
					result.add(filePath.replace("\\", "/"));
				}
			}
		}

		return result;
	}

	public static List<String> getDirectories(String path) {
		return getItems(path, false, true, false, null, null);
	}

	public static List<String> getDirectories(String path, String prefix) {
		return getItems(path, false, true, false, prefix, null);
	}

	public static List<String> getFiles(String path) {
		return getItems(path, true, false, false, null, null);
	}

	/**
	 * Unlike the other getFiles overloads, this one lists only the top directory.
	 */
	public static List<String> getFiles(String path, String extension) {
		return getItems(path, false, false, false, null, extension);
	}

	public static List<String> getFiles(String path, String extension, String prefix) {
		return getItems(path, true, false, false, prefix, extension);
	}

	public static List<String> getFilesAbsolute(String path) {
		return getItems(path, false, false, true, null, null);
	}

	public static List<String> getFilesAbsolute(String path, String extension) {
		return getItems(path, false, false, true, null, extension);
	}

	public static List<String> getFilesRecAbsolute(String path, String extension) {
			return getItems(path, true, false, true, null, extension);
	}

	public static Map<String, Object> getFilesRecToMap(String path)
	{
		Map<String, Object> result = new HashMap<>();
		List<String> files = getFilesRecAbsolute(path, null);

		for (String filePath : files)
		{
			String extension = Utils.extractExtension(filePath);
			// The key is the bare file name, so files with the same name in different
			// subdirectories overwrite each other and the last one listed wins.
			String fileName = extractFilename(filePath) + (extension == null ? "" : "." + extension);
			result.put(fileName, Utils.readFile(filePath));
		}

		return result;
	}

	public static List<String> getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		printWriter.flush();

		// Splitting on newline plus tab leaves the exception line first and then roughly one "at
		// ..." stack frame per entry.
		return new LinkedList<>(Arrays.asList(writer.toString().split("\n\t")));
	}

    public static void disableCertificateValidation() throws Exception
	{
		// Creates a TLS context with the default key and trust managers (the null arguments) and
		// makes its socket factory the default for later HttpsURLConnection instances.
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

	public Double last(List<Double> list) {
		return list.get(list.size() - 1);
	}

	// метод для сортировки и склеивания адресов
	public static String sortAndMerge(String a, String b) {
		// Null counts as empty, and the smaller string goes first, so sortAndMerge("b", "a") and
		// sortAndMerge("a", "b") both return "ab".
		if (a == null) a = "";
		if (b == null) b = "";
		if (a.compareTo(b) < 0) {
			return a + b;
		} else {
			return b + a;
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean contains(String str, String substr) {
		return isNotEmpty(str) && str.contains(substr);
	}

	public static boolean isNotEmpty(String str) {
		// Unlike isEmpty this does not trim, so a whitespace-only string is both isEmpty and
		// isNotEmpty.
		return str != null && !str.isEmpty();
	}

	public static boolean isValidChars(String text, String charsStr) {
		// An empty text passes, because the loop has no character to reject.
		for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
			if (charsStr.indexOf(c) == -1) {
				return false;
			}
        }
		return true;
	}

	public static String toggle(String list, String str) {
		// Removes str if present and adds it otherwise, so toggle("a,b", "a") gives "b" and
		// toggle("", "x") gives "x"; the HashSet drops duplicates and does not keep the original
		// order.
		String[] split = isEmpty(list) ? new String[0] : list.split(",");

		Set<String> set = new HashSet<>(Arrays.asList(split));

		if (!set.remove(str)) {
			set.add(str);
		}

		return String.join(",", set);
	}

	public static List<String> list(String ...str) {
		return new ArrayList<>(Arrays.asList(str));
	}

	public static List<Object> objectList(Object ...str) {
		return new ArrayList<>(Arrays.asList(str));
	}

	//@fmt:off
	public static void error(String message) {
		// Never returns normally, which is why callers such as Transactions.get can treat it as
		// ending the request.
		throw new ContractException(message);
	}
	public void error(String message, Object data) {
		throw new ContractException(message, data);
	}
	//@fmt:on
}
