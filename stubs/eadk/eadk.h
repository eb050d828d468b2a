/* STAND-IN: the part of the EADK interface (the NumWorks app SDK) that the
 * sample catalog apps use, written for NumStore's stand-in runtime. */
#ifndef EADK_H
#define EADK_H

#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>

typedef uint16_t eadk_color_t;
typedef struct { uint16_t x, y; } eadk_point_t;
typedef struct { uint16_t x, y, width, height; } eadk_rect_t;
typedef uint64_t eadk_keyboard_state_t;

#define EADK_SCREEN_WIDTH 320
#define EADK_SCREEN_HEIGHT 240
#define eadk_key_home 6

/* An app's metadata, in the sections that NwaInfo and NwaLinker read. */
#define EADK_APP(name, api, icon)                                                   \
  const char eadk_app_name[] __attribute__((section(".rodata.eadk_app_name"))) = name; \
  const uint32_t eadk_api_level __attribute__((section(".rodata.eadk_api_level"))) = api; \
  const uint8_t eadk_app_icon[] __attribute__((section(".rodata.eadk_app_icon"))) = icon;

/* LZ4 block of a 55x56 RGB565 icon of one colour (lo, hi): 2 literals, a
 * match of 6153 bytes at offset 2, then the last 5 bytes as literals. */
#define EADK_R8(x) x, x, x, x, x, x, x, x
#define EADK_SOLID_ICON(lo, hi) \
  { 0x2F, lo, hi, 0x02, 0x00, EADK_R8(255), EADK_R8(255), EADK_R8(255), 14, 0x50, hi, lo, hi, lo, hi }

void eadk_display_push_rect_uniform(eadk_rect_t rect, eadk_color_t color);
void eadk_display_draw_string(const char *text, eadk_point_t point, bool large_font,
                              eadk_color_t text_color, eadk_color_t background_color);
eadk_keyboard_state_t eadk_keyboard_scan(void);
void eadk_timing_msleep(uint32_t ms);

static inline bool eadk_keyboard_key_down(eadk_keyboard_state_t state, int key) {
  return (state >> key) & 1;
}

extern const char *eadk_external_data;
extern size_t eadk_external_data_size;

#endif
