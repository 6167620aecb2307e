/*
 * Exercises BigChain64: appends five strings under one key in a chain with a newly generated name,
 * then fetches one reverse page and prints each returned cell as a map.
 */
package net.tormevia.tests;

import com.solbevio.gdb.BigChain64;
import com.solbevio.gdb.model.chain.String64ChainCell;

import java.util.List;

import net.tormevia.utils.Utils;

public class BigChainTest {
    public static void main(String[] args) {
        // Создаем тестовую цепочку
        BigChain64 chain = new BigChain64("tests", "test_chain" + Utils.random());
        
        // Добавляем тестовые данные
        System.out.println("=== Добавление элементов ===");
        for(int i = 1; i <= 5; i++) {
            chain.addLast("test_key", "Element " + i);
        }
        System.out.println("\n=== Получение с начала (первые 3) ===");
        // Reads back under the same key the loop wrote to, with both numeric arguments passed as
        // long values.
        List<String64ChainCell> page = chain.getPageReverse("test_key", 3L, 2L);
        for (String64ChainCell entry : page) {
			System.out.println(Utils.toMap(entry));
		}
    }
}
