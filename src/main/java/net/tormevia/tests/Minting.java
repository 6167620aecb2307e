/*
 * Simulates per-minute token rewards. Each minute pays 20% a year of the remaining bank, floored
 * to four decimals, while the bank is positive and for at most 100 years of minutes. It prints
 * elapsed time, date, reward, bank and mining cost per token each time the reward changes.
 */
package net.tormevia.tests;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.solsalio.miner.Miner;

public class Minting {
	public static void main(String[] args) {
        // Константы
        double percent = 0.2; // Ежегодная ставка
        int minutesInYear = 365 * 24 * 60; // Минут в году
        int maxMinutes = 100 * minutesInYear; // Максимум 100 лет (до 2125)
        double difficulty = 30_000_000; // Начальная сложность

        // Параметры симуляции
        double bank = 10000; // Начальный банк
        int currentMinute = 0;
        double lastReward = -1;
        LocalDateTime startDate = LocalDateTime.of(2025, 3, 28, 0, 0);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        
        // Симуляция
        while (bank > 0 && currentMinute <= maxMinutes) {
            // At the start, a bank of 10000 gives 10000 * 0.2 / 525600 = 0.003805..., which the
            // next line floors to 0.0038.
            double reward = bank * percent / minutesInYear;
            // Below a bank of 262.8 the reward floors to 0, so the bank stops falling and the loop
            // runs on to the minute limit.
            reward = Math.floor(reward * 10000) / 10000;

            if(lastReward!=reward) {
                // difficulty never changes, so this cost is constant and only the reward moves
                // tokenCostPrice; a zero reward makes it Infinity.
                double miningCostForToken = difficulty * Miner.minerFor100kHashes / 100_000 + Miner.gasForOneMinting;
                double tokenCostPrice = miningCostForToken / reward;

                // Расчет даты
                int years = currentMinute / minutesInYear;
                int days = (currentMinute % minutesInYear) / (24 * 60);
                int hours = (currentMinute % (24 * 60)) / 60;
                int minutes = currentMinute % 60;
                LocalDateTime currentDate = startDate.plusMinutes(currentMinute);

                System.out.println(
                    "Время " + years + "г " + days + "д " + hours + "ч " + minutes + "м (" + 
                    currentDate.format(formatter) + 
                    "): награда = " + reward + 
                    ", банк = " + String.format("%.4f", bank) + 
                    ", себестоимость = " + String.format("%.6f", tokenCostPrice)+ 
                    ", сложность = " + difficulty
                );
                lastReward = reward;
            }

            bank -= reward;
            currentMinute++;
        }
    }
}
