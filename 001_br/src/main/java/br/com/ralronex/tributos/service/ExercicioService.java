/*
 * Reads the current calendar year and month from the system clock in the default time zone, as
 * Long values.
 */
package br.com.ralronex.tributos.service;

import java.time.LocalDate;

import org.springframework.stereotype.Service;

@Service
public class ExercicioService {
    public Long getExercicio(){
        return Long.valueOf(LocalDate.now().getYear());
    }

    public Long getMes(){
        return Long.valueOf(LocalDate.now().getMonthValue());
    }

}
